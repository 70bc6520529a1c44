/*
 * Parses up to seven positional command-line arguments (host, port, user, password, number of
 * jobs, repetitions per job, time-out in seconds), starts one MDXDriverTestJob thread per job,
 * then polls shared counters once a second until every repetition has been counted. Each job
 * copies the connection settings, repetition count and time-out through the protected getters in
 * its constructor, so parsing must finish before any job is created. Jobs report back through
 * jobExecuted, jobExceptRequest and jobExceptReply, each bumping the slot for its job number in
 * one of three arrays. The monitor loop in go sums those arrays to print progress, failures and
 * throughput.
 */
package com.ibm.cubeservices.mdx.api;

import java.util.Date;

/**
 * This class can be used to test concurrency-related issues.
 * <p>
 * It starts some thread (jobs) that independently connect to the CubeX server.
 * 
 */

public class MDXDriverConcTest {
    
    /**
     * Number of job threads to start, and the length of the three counter arrays; set from the
     * fifth argument.
     */
    private int concurrency = 1;
    
    protected int getConcurrency() {
        return concurrency;
    }
 
    /**
     * Repetitions per job; concurrency times this is the total the monitor loop waits for.
     */
    private int invocations = 1;
    
    protected int getInvocations() {
        return invocations;
    }
 
    /**
     * Connect time-out in milliseconds; the seventh argument is in seconds and multiplied by 1000,
     * so 30 becomes 30000.
     */
    private int timeOut = 60000;
    
    // Per-job execution counters
    protected volatile int executions[];
     
    // Per-job counters of failures other than read time-outs
    protected volatile int exceptRequests[];
    
    // Per-job counters of read time-outs
    protected volatile int exceptReplies[];
    
    protected int getTimeOut() {
        return timeOut;
    }
 
    /**
     * MDXDriverTestJob calls this after every repetition, failed or not, so the executed sum can
     * reach concurrency*invocations and end the monitor loop; clientNo must lie in
     * 0..concurrency-1.
     */
    protected void jobExecuted(int clientNo) {
     
        executions[clientNo]++;
        
    }
    
    /**
     * Counts, for job clientNo, a failure whose message does not end with "Read timed out.".
     */
    protected void jobExceptRequest(int clientNo) {
     
        exceptRequests[clientNo]++;
        
    }
    
    /**
     * Counts, for job clientNo, a failure whose message ends with "Read timed out.".
     */
    protected void jobExceptReply(int clientNo) {
     
        exceptReplies[clientNo]++;
        
    }
    
    
    /**
     * Read by the monitor loop while job threads are still writing the same arrays.
     */
    private int timesExecuted(int clientNo) {
     
        return executions[clientNo];
        
    }
    
    private int timesExceptRequest(int clientNo) {
     
        return exceptRequests[clientNo];
        
    }
    
    private int timesExceptReply(int clientNo) {
     
        return exceptReplies[clientNo];
        
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Where to run
    private String server="localhost";
    private int    port=6065;
    private String user="db2inst5";                // CubeX   user
    private String pwd="<password>";                  // CubeX   password
    
    // The following may need to be visible from the test jobs
    
    protected String getHost() {
        return server;
    }
    
    protected int getPort() {
        return port;
    }
    
    protected String getUser() {
        return user;
    }
    
    protected String getPWD() {
        return pwd;
    }
    
    public static void main(String[] argv) {
     
        // System.exit stops the JVM even if a job thread has not yet returned from its run method.
        new MDXDriverConcTest().go(argv);
        
        System.exit(0);
            
    }   // main
    
    
    /**
     * Arguments are positional, so a later setting can only be given along with all earlier ones;
     * a bad number exits with a status equal to its 1-based position (2, 5, 6 or 7).
     */
    private void go(String[] argv) {
     
        // Retrieve the host address if provided
        int intVal = -1;
        if (argv.length >= 1) {
         
            server = argv[0];
            
        }   // if
        
        System.out.println("Server: "+server);
        
        // Retrieve port number if provided
        if (argv.length >= 2) {
         
            String portNo = argv[1];
            
            try {
                intVal = Integer.parseInt(portNo);
            } catch(NumberFormatException e) {
                System.out.println("Port must be a number.");
                System.exit(2);
            }   // catch
                
            // A zero or negative port is rejected; only a positive parse replaces the default.
            if (intVal > 0) {
             
                port = intVal;
                
            } else {
                System.out.println("Invalid port number.");
                System.exit(2);
            }
            
        }   // if
        intVal = -1;
        
        System.out.println("Port: "+port);
        
        // Retrieve user if provided
        if (argv.length >= 3) {
         
            user = argv[2];
            
        }   // if
        
        System.out.println("User: "+user);
        
        // Retrieve password if provided
        if (argv.length >= 4) {
         
            pwd = argv[3];
            
        }   // if
        
        // The password is never echoed, only a mask.
        System.out.println("Password: ********");
        
        // Retrieve concurency level if provided
        if (argv.length >= 5) {
         
            String concLevel = argv[4];
            
            try {
                intVal = Integer.parseInt(concLevel);
            } catch(NumberFormatException e) {
                System.out.println("Concurrency level must be a number.");
                System.exit(5);
            }   // catch
                
            if (intVal > 0) {
             
                concurrency = intVal;
                
            } else {
                System.out.println("Invalid number of clients.");
                System.exit(5);
            }
            
        }   // if
        intVal = -1;
        
        System.out.println("Concurrency level: "+concurrency);
        
        // Retrieve number of repetitions per job if provided
        if (argv.length >= 6) {
         
            String repeatLevel = argv[5];
            
            try {
                intVal = Integer.parseInt(repeatLevel);
            } catch(NumberFormatException e) {
                System.out.println("Repetition times must be a number.");
                System.exit(6);
            }   // catch
                
            if (intVal > 0) {
             
                invocations = intVal;
                
            } else {
                System.out.println("Invalid number of repetitions.");
                System.exit(6);
            }
            
        }   // if
        System.out.println("Number of repetitions: "+invocations);
        intVal = -1;
        
        if (argv.length >= 7) {
         
            String timo = argv[6];
            
            try {
                intVal = Integer.parseInt(timo);
            } catch(NumberFormatException e) {
                System.out.println("Time-out must be a number (of secs).");
                System.exit(7);
            }   // catch
                
            if (intVal > 0) {
             
                timeOut = intVal*1000;
                
            } else {
                System.out.println("Invalid time-out value.");
                System.exit(7);
            }
            
        }   // if
        
        System.out.println("Time-out: "+timeOut+"msecs");
        
        // Set the priority of the current thread to the maximum possible
        Thread t = Thread.currentThread();
        t.setPriority(Thread.MAX_PRIORITY);
        
        // The arrays must exist before the first job starts, since a job may report as soon as
        // start returns.
        executions = new int[getConcurrency()];
        exceptRequests = new int[getConcurrency()];
        exceptReplies = new int[getConcurrency()];
        
        // Launch the jobs
        for (int i=0; i < getConcurrency(); ++i) {
         
            // Index i is both the job's slot in the counter arrays and the number in its thread
            // name.
            MDXDriverTestJob testJob = new MDXDriverTestJob(this, i);
                
            testJob.start();
            
        }   // for each job
        
        String timStamp0 = new Date().toString();
        
        System.out.println("Job execution started at: "+timStamp0);
     
        // So long nobody bangs on us, print once in a while the number of runs so far
        int totTime = 0;
        // For example, 4 jobs with 10 repetitions each gives a target of 40.
        int total = getConcurrency()*getInvocations();
        boolean done = false;
        do {
            
            try {
             
                // An interrupt only prints a message; the pass still runs and still counts as one
                // second.
                Thread.sleep(1000);
                
            } catch(InterruptedException e) {
             
                System.out.println("Interrupted...");
                
            }   // catch
                
            // totTime is the number of passes, roughly elapsed seconds; it is at least 1 by the
            // time it is used as a divisor.
            totTime ++;
            
            int summ = 0;
            int summexRequest = 0;
            int summexReply = 0;
            int summex = 0;
            for (int i=0; i < getConcurrency(); ++i) {
             
                summ += timesExecuted(i);
                summexRequest += timesExceptRequest(i);
                summexReply += timesExceptReply(i);
                
            }   // for
            
            summex = summexRequest+summexReply;
            
            // The loop ends only when the executed sum equals total exactly.
            done = (summ == total);
            
            System.out.println("Executed: "+summ+" out of: "+total);
            System.out.println("Timeouts: "+summex+" request: "+summexRequest+" reply: "+summexReply);
            // Speed is whole runs per second since start, using integer division: 40 runs after 3
            // passes prints 13.
            System.out.println("Time: "+totTime+" speed: "+summ/totTime);
            
        } while (!done);      
        
        String timStamp1 = new Date().toString();
        
        System.out.println("Job execution completed at: "+timStamp1);
        System.out.println("Job execution was started at: "+timStamp0);
        
    }   // go

}   // MDXDriverConcTest
