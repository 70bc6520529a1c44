package com.norbevia.xqebifw.bibushandler;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.ResponseAdapter;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metrics.MetricsService;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ReleaseQuerySetRequestAdapter extends RequestAdapter
{
    @Override
    public ResponseAdapter executeRequest(RequestEnvironment environment)
    {
        boolean collectMetrics = MetricsService.isEnabled();
        long   startTime = 0;
        if ( collectMetrics )
        {
            startTime = System.currentTimeMillis();
            MetricsService.collectMetricInfo( environment, "requestType", "releaseQuerySet" );
        }

        BIBusEnvelope requestEnvelope = environment.getRequestEnvelope();
        Element v5RootElement = requestEnvelope.getBody().element( "releaseQuerySet" );
        // Detaching is required because dom4j refuses to make an element that still has a parent
        // the root of a new document.
        v5RootElement.detach(); // Detach from the envelope body so it can become the root of a new document
        Document requestDocument = DocumentHelper.createDocument( v5RootElement );

        //enter the execution environment context, so that the request's environment can be picked up at any time it's needed
        ExecutionEnvironment executionEnvironment = environment.getExecutionEnvironment();
        // Must be exited in the finally block, or the environment would stay attached to the
        // thread after the request ends.
        ExecutionEnvironmentContext executionEnvironmentContext = ExecutionEnvironmentContext.enter( executionEnvironment );

        //Build and configure support for a multi-request context to hold all per-request state
        MultiRequestContext multiRequestContext = QueryEngine.getInstance().configureMultiRequestContext( environment, requestDocument );
        // Paired with the decrement in finally, so the count is balanced on both the success path
        // and the exception path.
        multiRequestContext.incrementRefCount(); //protect it from release before the request finishes

        try
        {
            v5RootElement.element( "querySet" );
        }
        catch( XQERuntimeException exp )
        {
            throw exp;
        }
        finally {
            multiRequestContext.decrementRefCount();
            executionEnvironmentContext.exit();
            if ( collectMetrics )
            {
                long   endTime = System.currentTimeMillis();
                // Measures from just after the metrics check through the cleanup in finally.
                long   duration = endTime - startTime;
                MetricsService.collectMetricInfo( environment, "isQuerySetReleased", "true", duration );
            }
        }

        //Respond with an empty envelope and no attachments
        BIBusEnvelope responseEnvelope = new BIBusEnvelope();
        List<InputStream> attachmentList = Collections.emptyList();
        return new SimpleResponseAdapter(responseEnvelope, attachmentList);
    }

    public String getOperationName()
    {
        return "releaseQuerySet";
    }

}
