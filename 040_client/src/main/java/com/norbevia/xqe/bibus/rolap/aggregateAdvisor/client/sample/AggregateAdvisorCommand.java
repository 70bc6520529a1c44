/*
 * Defines the fixed set of client commands, each paired with the text that toString returns, and
 * builds a comma-separated list of those texts for help output.
 */
package com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client.sample;

public enum AggregateAdvisorCommand
{
    START_ADVISOR("startAdvisor"),
    GET_CURRENT_WORKLOAD("getCurrentWorkload"),
    RETRIEVE_RECOMMENDATIONS("retrieveRecommendations"),
    STORE_RECOMMENDATION("storeRecommendation"),
    MIGRATE_RECOMMENDATION("migrateRecommendation"),
    UPDATE_RECOMMENDATION_NAME("updateRecommendationName"),
    DELETE_RECOMMENDATIONS("deleteRecommendations"),
    REPLACE_SESSION("replaceSession");
    
    private String stringRepresentation;
    
    private AggregateAdvisorCommand(String theStringRepresentation)
    {
        this.stringRepresentation = theStringRepresentation;
    }
    
    /**
     * Returns the camel-case text rather than the constant name, so printing START_ADVISOR yields
     * "startAdvisor"; getValuesString depends on this.
     */
    public String toString()
    {
        return this.stringRepresentation;
    }
    
    /**
     * Joins the texts in declaration order with ", " only between entries, so the eight commands
     * give "startAdvisor, getCurrentWorkload, ..., replaceSession" with no trailing separator.
     */
    public static String getValuesString()
    {
        StringBuilder stringBuilder = new StringBuilder();
        
        AggregateAdvisorCommand[] commands = AggregateAdvisorCommand.values();
        int numCommands = commands.length;
        for (int index = 0; index < numCommands; ++index) {
            AggregateAdvisorCommand command = commands[index];
            
            stringBuilder.append(command.toString());
            
            //if there are more commands left to print, print a comma and a space after printing the current command
            if (index + 1 < numCommands)
                stringBuilder.append(", ");
        }
        
        return stringBuilder.toString();
    }
}
