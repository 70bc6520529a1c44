package com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client;

import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.AggregateAdvisorProgressPoint;
import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.AggregateAdvisorPropertyName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is the result of a request for aggregate advisor recommendations.
 */
public class AggregateAdvisorRecommendationsReply extends
		AggregateAdvisorReply
{
	/**
	 * The options and progress lists are returned live by their getters.
	 */
	private List<AggregateAdvisorOption> options = new ArrayList<AggregateAdvisorOption>();
	/**
	 * Keyed by property name, so adding a property with an existing name replaces its value
	 * instead of keeping both.
	 */
	private Map<String, String> properties = new HashMap<String, String>();
	private List<AggregateAdvisorProgressPoint> progress = new ArrayList<AggregateAdvisorProgressPoint>();
	private AggregateAdvisorRecommendations recommendations;

	public AggregateAdvisorRecommendationsReply()
	{
	}

	/** This is for getting the options set by the request. */
	public List<AggregateAdvisorOption> getOptions()
	{
		return options;
	}

	/** This is for adding an option set by the request. */
	public void addOption(AggregateAdvisorOption option)
	{
		options.add(option);
	}

	/** This is for adding a property returned in the reply. */
	public void addProperty(String name, String value)
	{
		// The CLIENT_VERSION property is set through here before a migrate request.
		properties.put(name, value);
	}

	/** This is for getting a property in the reply with a String name. */
	public String getPropertyValue(String name)
	{
		return properties.get(name);
	}

	/** This is for getting a property in the reply with an AggregateAdvisorPropertyName. */
	public String getPropertyValue(AggregateAdvisorPropertyName propertyName)
	{
		return properties.get(propertyName.toString());
	}

	/** This is for getting all the known properties in the reply. */
	public List<AggregateAdvisorProperty> getProperties()
	{
		// Properties whose names are not AggregateAdvisorPropertyName values are left out, even
		// though they can be read with getPropertyValue(String). The result follows the enum's
		// declaration order and is a new list each time.
		List<AggregateAdvisorProperty> propertiesToReturn = new ArrayList<AggregateAdvisorProperty>();
		AggregateAdvisorPropertyName[] propertyNames = AggregateAdvisorPropertyName
				.values();
		for (AggregateAdvisorPropertyName propertyName : propertyNames)
		{
			// This looks up the name's toString() form, so stored keys must use that exact
			// spelling.
			String propertyValue = getPropertyValue(propertyName);
			if (propertyValue != null)
			{
				AggregateAdvisorProperty property = new AggregateAdvisorProperty(
						propertyName, propertyValue);
				propertiesToReturn.add(property);
			}
		}

		return propertiesToReturn;
	}

	/** This is for getting the progress (performance) data. */
	public List<AggregateAdvisorProgressPoint> getProgress()
	{
		return progress;
	}

	/** This is for adding the progress (performance) data. */
	public void addProgress(int time, int value)
	{
		// Each call adds a new point, so duplicates are kept in the order they were added.
		progress.add(new AggregateAdvisorProgressPoint(time, value));
	}

	/** This is for accessing the recommendations. */
	public AggregateAdvisorRecommendations getRecommendations()
	{
		return recommendations;
	}

	/** This is for setting the recommendations. */
	public void setRecommendations(
			AggregateAdvisorRecommendations theRecommendations)
	{
		this.recommendations = theRecommendations;
	}
}
