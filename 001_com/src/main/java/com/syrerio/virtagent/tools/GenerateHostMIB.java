/*
 * Command-line entry that builds an SnmpMibGenerator from two to four arguments and calls GenIP
 * and then doIP on it. With two arguments the interpretation type defaults to "Linux" and the JVM
 * count to 1; with three, only the JVM count defaults.
 */
package com.syrerio.virtagent.tools;

import java.lang.reflect.Array;

class GenerateHostMIB
{
    public static void main(String[] args)
    {
        SnmpMibGenerator host;

        // args[0]=prefix(e.g.:10.1.0.0), args[1]=# of addresses per JVM,
        // args[2]=Interpretation Type, args[3]=# of JVMs); args[2] & args[3] 
        // both optional.
        int noargs = Array.getLength(args);
        // Fewer than two arguments only prints the help text; more than four prints an error and
        // exits with status 0.
        if (noargs < 2)
        {
            System.out.println("Invalid arguments...");
            System.out.println("valid example: \nGenerateHostMIB <IPAddress> <" +
                               "no_IP addresses per JVM> [Optional] <Interp " +
                               "Type> <No. of JVMs>");
        }
        else
        {
            switch(noargs)
            {
                case 2:
                    // Integer.decode also accepts hex such as "0x10" or octal with a leading 0,
                    // and throws NumberFormatException, uncaught here, for anything else.
                    host = new SnmpMibGenerator(args[0],
                            Integer.decode(args[1]).intValue(), "Linux", 1);
                    host.GenIP();
                    host.doIP();
                    break;
                case 3:
                    host = new SnmpMibGenerator(args[0],
                            Integer.decode(args[1]).intValue(), args[2], 1);
                    host.GenIP();
                    host.doIP();
                    break;
                case 4:
                    host = new SnmpMibGenerator(args[0],
                            Integer.decode(args[1]).intValue(), args[2],
                            Integer.decode(args[3]).intValue());
                    host.GenIP();
                    host.doIP();
                    break;
                default:
                   System.out.println("Wrong arguments...");
                   System.exit(0);
            }
        }
    }
}
