/*
 * Declares a contract supplying a command string and its working directory.
 */
package com.ibm.cubeservices.util.remote;

public interface ICommand
{

   public String getCommandString();

   public String getWorkDir();
   
}
