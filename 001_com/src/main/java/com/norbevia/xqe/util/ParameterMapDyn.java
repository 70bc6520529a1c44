package com.norbevia.xqe.util;

import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.exception.XQERuntimeException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/*
Dynamic values of the _env map, computed at the time they are requested:
	current_timestamp == date and time the report or query is execued or started
	machine == name of the machine upon which the report or query is executed
	_as_of_date == current date
*/

public class ParameterMapDyn implements IParameterMaps {

    // The Key refers to the ordinal positioning in this enum and should not be confused with the Map entry in _env.
    public enum EPARAMETERMAPDYN {
        /**
         * These keys only identify the dynamic value; they are not the _env entry names.
         */
        CURRENT_TIMESTAMP (1), MACHINE(2), AS_OF_DATE(3); 
            
        private int key;
            
        private EPARAMETERMAPDYN(int c) {
            key = c;
        }
            
        public int getKey() {
            return key;
        }
    }
    
    String mapName = "_env"; // XQE prescribed name is currently root map
    
    int priority;
    
    private static final int MILLISECONDS_PER_SECOND = 1000;
    private static final int SECONDS_PER_HOUR = 3600;
    private static final int MINUTES_PER_HOUR = 60;

    Map<String, EPARAMETERMAPDYN> parameterMapDyn = new HashMap<String, EPARAMETERMAPDYN>();
    
    public ParameterMapDyn(int mapPriority) {
        priority = mapPriority;
        // The key is the property name and the value identifies the dynamic value in the enum.
        parameterMapDyn.put("current_timestamp", EPARAMETERMAPDYN.CURRENT_TIMESTAMP);
        parameterMapDyn.put("machine", EPARAMETERMAPDYN.MACHINE);
        parameterMapDyn.put("_as_of_date", EPARAMETERMAPDYN.AS_OF_DATE);
    }
    
    /**
     * Get the current value of a dynamic parameter map.
     * 
     * @param map name of the dynamic parameter map where the entry is expected to be found.  
     * @param key the key identifying the value to be retrieved.
     * @return the value of the specified entry/key, or null if there is none
     */
    public String get (String map, String key) throws XQERuntimeException {
        if ( map.equals("_env") ) {
               EPARAMETERMAPDYN id = parameterMapDyn.get( key );
            return id != null ? this.getCurrentValue( id ) : null;
        }
        return null;
    }
    
    /**
     * Get the current value of a dynamic parameter map.
     * 
     * @param key the key identifying the value to be retrieved.
     * @return the value of the specified entry/key, or null if there is none
     */
    public String get( String key ) throws XQERuntimeException {
        return this.get( "_env", key );
    }

    /**
     * get all entries in a map providing convenient way to retrieve all map entries programmatically as key,value pairs
     * 
     * @param nameOfMap name of map for which all entries are desired
     * @return a list of entries from the specified map
     */
    public Map<String, String> getAllEntries( String nameOfMap ) {
        Map<String, String> allEntries = new HashMap<String, String>();
        
        // Create a fresh current value for each entry
        for ( Map.Entry<String, EPARAMETERMAPDYN> entry : parameterMapDyn.entrySet() )
        {
            // Every entry is computed fresh per call, so two calls may give different timestamps.
            // The map name is not checked here.
            allEntries.put( entry.getKey(), this.getCurrentValue( entry.getValue() ) );
        }
        
        return allEntries;
    }

    /**
     * Returns a list holding the single current value of the given entry.
     * 
     * @param map name of the map
     * @param key the key identifying the value to be retrieved
     * @return a list with the current value
     */
    public ArrayList<String> getArray( String map, String key ) throws XQERuntimeException {
        ArrayList<String> values = new ArrayList<String>();
        // An unknown key or map name gives a list holding a single null rather than an empty list.
        values.add( this.get( map, key ) );
        return values;
    }

    public ArrayList<String> getArray( String key ) throws XQERuntimeException {
        throw new UnsupportedOperationException();
    }

    public Map<String, ArrayList<String>> getArrayAllEntries( String nameOfMap ) {
        throw new UnsupportedOperationException();
    }

    public String getDefault( String nameOfMap ) {
        return null;
    }

    public void setDefault( String nameOfMap, String value ) {
    //No default for dynamic parameter map, do nothing
    }

    public String[] getMapNames() {
        String[] temp = new String[1];
        temp[0] = this.mapName;
        return temp;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority( int newPriority ) {
        throw new UnsupportedOperationException();
    }
    
    private String getCurrentValue( EPARAMETERMAPDYN valueId ) {
        String result = null;
        String sign = null;
        
        switch ( valueId ) {
            case CURRENT_TIMESTAMP:
                Calendar cal = Calendar.getInstance();
                DateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS" );
                TimeZone timeZone = cal.getTimeZone();
                // Raw offset excludes daylight saving; it is added below only when the
                // configuration allows it.
                int tzOffset = timeZone.getRawOffset();
                long currentTimeinMillis = cal.getTimeInMillis();
                XQEConfiguration config = XQEConfigurationManager.getInstance().getOrCreateXQEConfiguration();
                boolean considerDST = config.getBooleanProperty("general.includeDstInTimeZoneOffset[@enabled]", true);
                if (timeZone.inDaylightTime( cal.getTime())) {
                    if (considerDST) {
                        tzOffset += timeZone.getDSTSavings();
                    } else {
                        // With DST disabled, the clock time is moved back by the DST amount so
                        // that it agrees with the raw offset printed.
                        cal.setTimeInMillis(currentTimeinMillis - timeZone.getDSTSavings());
                    }
                }
                if (tzOffset < 0) {
                    sign = "-";
                    tzOffset = -tzOffset;
                } else {
                    sign = "+";
                }
                // Offset in milliseconds to hours and minutes; for -19800000 ms the sign is "-",
                // 19800 s gives 5 hours and 30 minutes, printed "-05:30".
                int  tzSeconds = (tzOffset/MILLISECONDS_PER_SECOND);
                int tzHour = tzSeconds/SECONDS_PER_HOUR;
                int tzMinute = (tzSeconds % SECONDS_PER_HOUR)/MINUTES_PER_HOUR;
                result = String.format("%s%s%02d:%02d", dateFormat.format( cal.getTime()), sign, tzHour, tzMinute);
                break;
                
           case MACHINE:
          try
        {
            result = InetAddress.getLocalHost().getHostName();
        }
        catch ( UnknownHostException e )
        {
            // Host name failure yields this fixed text instead of an exception.
            result = "Unknown Host";
        }
                break;


        case AS_OF_DATE:
        //current_date
        cal = Calendar.getInstance();
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        result = dateFormat.format( cal.getTime() );
                break;
            default:
                // should never happen
        }
        return result;
    }
    
    public boolean isModelMap() {
        return false;
    }

    public boolean isQueryItemMap() {
        return false;
    }

    public boolean getHiddenProperty( String name ) {
        return false;
    }
    
}
