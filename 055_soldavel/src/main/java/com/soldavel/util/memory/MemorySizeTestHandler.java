package com.soldavel.util.memory;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.cubingservices.CommonClassesFactory;
import com.norbevia.xqe.trace.XQEDebugLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * This class is responsible for running the MemorySizeTest and saving the results to a file.
 * It determines whether the test needs to be run or not by examining a previously created file.
 * If the Java version and data model (32 or 64 bit) has changed from the previously recorded version,
 * it runs the test again and overwrites the existing file with the new info.
 */
public class MemorySizeTestHandler
{
	private static final String QUESTION_MARK = "?";
	private static final String C64 = "64";
	private static final String NO = "no";
	private static final String YES = "yes";
	//name of system properties we need
	private static final String JAVA_VM_VERSION = "java.vm.version";
	private static final String JAVA_VM_NAME = "java.vm.name";
	
	public static final String SIZES_FILENAME =File.separator + "sizes.properties";
	
	private String javaVersion = null;
	private boolean is64Bit = false;
	
	private XQEConfiguration configuration;
	
	public MemorySizeTestHandler()
	{
		configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
	}
	
	
	/**
	 * Check if running 64bit JVM.
	 */
	public static boolean is64BitJVM()
		{
			String bits = System.getProperty("sun.arch.data.model", QUESTION_MARK);
			if (bits.equals(C64))
			{
				return true;
			}
			if (bits.equals(QUESTION_MARK))
			{
				if (System.getProperty(JAVA_VM_NAME).indexOf(C64) >= 0)
				{
					return true;
				}
			}
			return false;
		}
		
    public void run()
    {
		//get the JVM info
		javaVersion = System.getProperty(JAVA_VM_VERSION);
		is64Bit = is64BitJVM();
	
		//get the memory sizes from file
		String propFileName = configuration.getConfigDirectory() + File.separator + SIZES_FILENAME;
		Properties savedProps = getMemorySizesAndJVMInfoFromFile(propFileName);
		
		//check JVM version and 32/64 bit settings in the saved properties object
		String prevJavaVersion =  savedProps.getProperty(JAVA_VM_VERSION);
		String prevIs64Bit =  savedProps.getProperty("64BitJVM");
		boolean jvmInfoStillValid = true;
		if ((prevJavaVersion == null) || (!prevJavaVersion.equals(javaVersion)))
		{
			jvmInfoStillValid = false;
		}
		else if (prevIs64Bit != null)
		{
			if ((is64Bit) && (!prevIs64Bit.equalsIgnoreCase(YES)))
				jvmInfoStillValid = false;
			if ((!is64Bit) && (!prevIs64Bit.equalsIgnoreCase(NO)))
				jvmInfoStillValid = false;
		}
		else
		{
			jvmInfoStillValid = false;
		}
		
		//if we do not need to run the memory test again
		if(jvmInfoStillValid)
		{
			//update memorySizes to reflect latest and greatest sizes
			MemorySizeInfo sizeInfo = new MemorySizeInfo();
			sizeInfo.setMemorySizes(savedProps);
		}	
		//if the JVM info has changed, we have to run the test again and save the resulting memorySizes
		else
		{
			runMemorySizeTestAndSave();
		}
    }
	
	public void runMemorySizeTestAndSave()
	{
		String fileName = configuration.getConfigDirectory()+ File.separator + SIZES_FILENAME;
		
		//get the JVM info
		String version = System.getProperty(JAVA_VM_VERSION);

		//run the test to get the memory sizes
	    Properties memorySizes = getMemorySizesFromTest();
		
		//save the JVM version info that was used to get the memory sizes
		memorySizes.setProperty(JAVA_VM_VERSION, version);
		
		//save 32bit vs. 64bit info for that JVM
		if (is64BitJVM())
			memorySizes.setProperty("64BitJVM", YES);
		else
			memorySizes.setProperty("64BitJVM", NO);
			
		//now update memorySizes to reflect latest and greatest sizes
		MemorySizeInfo sizeInfo = new MemorySizeInfo();
		sizeInfo.setMemorySizes(memorySizes);
		
		//save the memory sizes to file
		saveMemorySizesAndJVMInfo(memorySizes, fileName);
	}
	
	
	/**
	 *
	 * Get the memory sizes associated with JVM by running the MemorySizeTest.
	 *
	 */
	public Properties getMemorySizesFromTest()
	{
		MemorySizeTest test = MemorySizeTest.getInstance();
		Properties memorySizes = test.getMemorySizes();
		return memorySizes;
	}
	
	/**
	 *
	 * Get the memory sizes associated with JVM specified in a file.
	 * If the file is not available, return an empty Properties object.
	 */
	public Properties getMemorySizesAndJVMInfoFromFile(String fileName)
	{
		Properties properties = new Properties();
		
		try
		{
			FileInputStream iStream = new FileInputStream(fileName);
		    properties.load(iStream);
			iStream.close();
		}//file not found
		catch(FileNotFoundException notFound)
   		{ 	
			//don't print stack trace
   		}
		catch(Exception e)
		{
			//print message
			XQEDebugLog.err.printStackTrace(e);
		}
		return properties;
	}
	
    /**
	 *
	 * Save memory sizes to the file specified.
	 *
	 */
	public void saveMemorySizesAndJVMInfo(Properties memorySizes, String fileName)
    {
		try
		{
			FileOutputStream outStream = new FileOutputStream(fileName, false);
        	memorySizes.store(outStream, "This file is generated automatically. Please do not edit.");
			outStream.close();
        }
        catch (Exception e)
        { 
			//print message
			XQEDebugLog.err.printStackTrace(e);
		}
    }
	
	
	public static void main(String[] args)
	{
        Properties configProperties = new Properties();
		configProperties.put("binDirectory", ".");
		configProperties.put("configDirectory", "../configuration");
		configProperties.put("dataDirectory", "../data");	
		configProperties.put("tempDirectory", "../temp");	
		XQEConfiguration config = CommonClassesFactory.createXQEConfiguration(ServiceEnumeration.XQE,configProperties);
		XQEConfigurationManager.getInstance().add(ServiceEnumeration.XQE, config);
		MemorySizeTestHandler handler = new MemorySizeTestHandler();
		handler.run();
	}
}
