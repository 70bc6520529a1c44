package com.norbevia.xqe.hooks;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.ObjectType;
import com.norbevia.xqe.function.FunctionManager;
import com.norbevia.xqe.function.udf.UDProcedure;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

/**
 * Singleton; hooks are registered once, when the class is first loaded.
 */
public final class HookManager implements IHookManager
{
    private static XQELogger infoLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Configuration", LogLevel.INFO);

    private static HookManager instance = new HookManager();
    
    static
    {
        XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
        if (config.getBooleanProperty("general.hooks[@enabled]", false))
        {
            // look up the register_hooks procedure by its signature
            UDProcedure function = (UDProcedure) FunctionManager.getUserDefinedFunction(
                    "DQMHOOKS.REGISTER_HOOKS", new IDataType[]{ObjectType.OBJECTTYPE});
            if (function != null)
            {
                // register hooks that have been defined. Note, registration occurs on
                // the single static instance of HookManager.
                try
                {
                    // The procedure is invoked as a static method (null target) and gets the
                    // singleton so it can call register.
                    function.getMethod().invoke(null, instance);
                }
                catch (Exception e)
                {
                    // A failing registration procedure is only logged, so the engine still starts,
                    // possibly with some hooks registered.
                    infoLogger.log(e);
                }
            }
        }
    }

    public static HookManager instance()
    {
        return instance;
    }

    private HookManager()
    {
        super();
    }

    /** register the specified hook
     * @param event The event to register the hook for. Its signature gives the data types of the
     *  parameters the udf must have.
     * @param name the UDF qualified name.
     */
    @Override
    public void register(final HookEvent event, final String name)
    {
        // The UDF is looked up by name and the event's signature; a name whose parameters do not
        // match is silently ignored.
        UDProcedure function = (UDProcedure) FunctionManager.getUserDefinedFunction(name, event.getSignature());
        if (function == null)
        {
            return;
        }
        event.addHook(function.getMethod());
    }
    
    /**
     * execute hooks of type event.  Exceptions are thrown by the user procedure and are the responsibility of the caller
     * to handle appropriately.
     * @param args Arguments for the hook.  The type and number must match the signature of the event.
     * @throws Exception
     */
    public static void execute(final HookEvent event, final Object[] args) throws Exception
    {
        event.execute(args);
    }
    
    public static boolean hooksDefined(final HookEvent event)
    {
        return event.hooksDefined();
    }
}
