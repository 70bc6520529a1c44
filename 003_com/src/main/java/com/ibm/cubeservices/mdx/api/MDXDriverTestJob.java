package com.ibm.cubeservices.mdx.api;

import java.util.Date;

/**
 * This class can be used to replicate work in a thread.
 * <p>
 * It it intended for use to stress-test the CubeX server.
 * <p>
 */
 
class MDXDriverTestJob extends Thread {

    // Where to work
    private String server;
    /**
     * Connection settings are copied from the driver when the job is built.
     */
    private int portNumber;
    private String uid;
    private String pwd;
    /**
     * Holds the connection from the latest testConnection(); it is closed and then replaced on the
     * next iteration.
     */
    IConnection con;
    int millis = 60000;
    
    // Thread instance info
    private MDXDriverConcTest driver;
    
    private int id = -1;
    
    private String getMeName() {
     
        return "Tester-"+id;
        
    }

    // Testing info
    private int iterations  = -1;

    /**
     * p_id must lie in 0..concurrency-1, because it indexes the driver's counter arrays.
     */
    public MDXDriverTestJob(MDXDriverConcTest p_driver, int p_id) {

        // Thread name
        super("Tester-"+p_id);
        
        // Plug to the driver
        driver = p_driver;
        id     = p_id;

        // Grab server nformation
        server = driver.getHost();
        portNumber = driver.getPort();
        uid = driver.getUser();
        pwd = driver.getPWD();
        
        // Grab testing information
        iterations = driver.getInvocations();
        millis = driver.getTimeOut();
                
    }   // MDXDriverTestJob
    
    
    @Override
    public void run() {
     
        System.out.println("Starting: "+getMeName());
     
        // An iteration is counted by jobExecuted whether it succeeds or fails.
        for (int i=0; i < iterations; ++i) {
         
            try {
             
                testConnection();
                
                // Closing is inside the try, so a failing close is counted as a failure in that
                // iteration.
                con.close();
                
            } catch(Exception e) {
                System.out.println("Error:"+getMeName());
                
                String msg = e.getMessage();
                // Exceptions can have a null message; the empty string keeps endsWith below from
                // failing and routes the error to the request-failure count.
                if (msg == null) {
                    msg = "";
                }   // if
                
                // Notify the parent
                if (msg.endsWith("Read timed out.")) {
                 
                    driver.jobExceptReply(id);
                    
                } else {
                    
                    driver.jobExceptRequest(id);
                    
                }   // else
                    
                String timStamp = new Date().toString();
                
                System.out.println("At: "+timStamp+" error: "+msg);
            }   // catch
            
            // Notify the parent
            driver.jobExecuted(id);
            
        }   // for each iteration
        System.out.println("Ending: "+getMeName());

    }   // run
    
    /**
     * A fresh MDXDriver is created for every attempt, so each iteration opens a new connection
     * using the job's time-out.
     */
    private void testConnection() throws Exception {

        MDXDriver driver = new MDXDriver();
        
        driver.setConnectTimeout(millis);

        con = driver.getConnection(server, portNumber, uid, pwd);
        System.out.println("Connected:"+getMeName());
        
    }   // testConnection

}   // MDXDriverTestJob
