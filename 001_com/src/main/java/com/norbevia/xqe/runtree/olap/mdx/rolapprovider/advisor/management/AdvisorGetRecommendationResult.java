/*
 * Extends the command result with a snapshot of an advisor run: its options, properties, progress
 * points and recommendations, plus the messages to show. Options, properties and progress are
 * copied into new containers, so adding or removing entries in the caller's collections afterwards
 * does not affect this result. The recommendations object is kept by reference. The constructors
 * build the message order, and tearDown clears the copied containers before the inherited
 * messages.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.management;

import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.AggregateAdvisorProgressPoint;
import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.AggregateAdvisorState;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.AdvisorRecommendations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class AdvisorGetRecommendationResult extends AdvisorCommandResult
{
    private Map<String, String> options;
    private Properties properties;
    private List<AggregateAdvisorProgressPoint> progress;
    private AdvisorRecommendations recommendations;

    /**
     * Shared setup for the public constructors. Progress points are copied only when
     * recommendations are present; with null recommendations the progress list stays empty even if
     * progress was passed in.
     */
    private AdvisorGetRecommendationResult(AggregateAdvisorState advisorState, Map<String, String> advisorOptions, Properties advisorProperties, List<AggregateAdvisorProgressPoint> advisorProgress, AdvisorRecommendations r)
    {
        super(advisorState);

        this.options = new HashMap<String, String>();
        copyOptions(advisorOptions, this.options);
        this.properties = new Properties();
        copyProperties(advisorProperties, this.properties);
        this.progress = new ArrayList<AggregateAdvisorProgressPoint>();
        this.recommendations = r;

        if (this.recommendations != null)
        {
            // Each recommendation message goes through addMessage, so its cause handling decides
            // the stored text.
            for (XQERuntimeException messageEx : this.recommendations.getMessages())
            {
                this.addMessage(messageEx);
            }

            if (advisorProgress != null)
            {
                this.progress.addAll(advisorProgress);
            }
        }
    }

    public AdvisorGetRecommendationResult(AggregateAdvisorState advisorState, Map<String, String> advisorOptions, Properties advisorProperties, List<AggregateAdvisorProgressPoint> advisorProgress, AdvisorRecommendations r, XQERuntimeException finalMessage, List<XQERuntimeException> advisorMessages)
    {
        this(advisorState, advisorOptions, advisorProperties, advisorProgress, r);
        // The advisor's own messages are used only when there are no recommendations; otherwise
        // only the recommendation messages added above appear.
        if (this.recommendations == null)
        {
            for (XQERuntimeException messageEx : advisorMessages)
            {
                this.addMessage(messageEx);
            }
        }

        if (finalMessage != null)
        {
            // Inserted at index 0 so that the final message comes first. Example: recommendation
            // messages A and B plus final message F give F, A, B.
            messages.add(0, finalMessage.getLocalizedMessage());
        }
    }

    /**
     * Single-message constructor. The message goes through the parent constructor without
     * addMessage's cause handling, recommendations stay null, and progress is copied whenever it
     * is given.
     */
    public AdvisorGetRecommendationResult(AggregateAdvisorState advisorState, Map<String, String> advisorOptions, Properties advisorProperties, List<AggregateAdvisorProgressPoint> advisorProgress, XQERuntimeException message)
    {
        super(advisorState, message);

        this.options = new HashMap<String, String>();
        copyOptions(advisorOptions, this.options);
        this.properties = new Properties();
        copyProperties(advisorProperties, this.properties);
        this.progress = new ArrayList<AggregateAdvisorProgressPoint>();
        if (advisorProgress != null)
        {
            this.progress.addAll(advisorProgress);
        }
    }

    @Override
    public void tearDown()
    {
        if (this.options != null)
        {
            if (!this.options.isEmpty())
            {
                this.options.clear();
            }
        }
        
        if (this.properties != null)
        {
            if (!this.properties.isEmpty())
            {
                this.properties.clear();
            }
        }
        
        if (this.progress != null)
        {
            if (!this.progress.isEmpty())
            {
                this.progress.clear();
            }
        }

        super.tearDown();
    }

    public Map<String, String> getOptions()
    {
        return this.options;
    }

    public Properties getProperties()
    {
        return this.properties;
    }

    public List<AggregateAdvisorProgressPoint> getProgress()
    {
        return this.progress;
    }

    public AdvisorRecommendations getRecommendations()
    {
        return this.recommendations;
    }

    private static void copyOptions(Map<String, String> fromMap, Map<String, String> toMap)
    {
        // A null source leaves the target empty instead of failing.
        if (fromMap != null && toMap != null)
        {
            toMap.putAll(fromMap);
        }
    }

    private static void copyProperties(Properties fromProperties, Properties toProperties)
    {
        if (fromProperties != null && toProperties != null)
        {
            // stringPropertyNames also returns names that come only from the source's defaults and
            // leaves out entries whose key or value is not a String. Reading each value with
            // getProperty therefore flattens defaults into plain entries in the copy.
            Set<String> propertyNames = fromProperties.stringPropertyNames();
            for (String propertyName : propertyNames)
            {
                String propertyValue = fromProperties.getProperty(propertyName);
                toProperties.setProperty(propertyName, propertyValue);
            }
        }
    }
}
