package com.norbevia.xqe.data.providers.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The local linear forecast: a straight line fitted to the history, with a 95% prediction error.
 */
class LocalForecastTest
{
    @Test
    void forecastsTheFittedLineWithItsPredictionError()
    {
        LocalForecast forecast = new LocalForecast();
        forecast.prepare(".LocalForecast");
        // y = 0.5 + 0.8x fits the history; residual sum 1.8 over 2 degrees of freedom, t = 4.303,
        // so the error at x = 5 is 4.303 * sqrt(0.9) * sqrt(1 + 1/4 + 6.25/5) = 4.303 * 1.5.
        List<Double[]> rows = new ArrayList<Double[]>(forecast.execute(
            Arrays.asList(1.0, 2.0, 3.0, 4.0), Arrays.asList(1.0, 3.0, 2.0, 4.0), Arrays.asList(5.0)));

        // One future x gives one row, holding the forecast value and then its error.
        assertEquals(1, rows.size());
        // At x = 5 the fitted line gives 0.5 + 0.8 * 5 = 4.5.
        assertEquals(4.5, rows.get(0)[0], 1e-9);
        assertEquals(4.303 * 1.5, rows.get(0)[1], 1e-9);
    }
}
