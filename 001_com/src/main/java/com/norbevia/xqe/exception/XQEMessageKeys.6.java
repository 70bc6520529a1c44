package com.norbevia.xqe.exception;

import com.norbevia.xqe.exception.IMessageKey.Param0;
import com.norbevia.xqe.exception.IMessageKey.Param1;
import com.norbevia.xqe.exception.IMessageKey.Param2;
import com.norbevia.xqe.exception.IMessageKey.Param3;
import com.norbevia.xqe.exception.IMessageKey.Param4;
import com.norbevia.xqe.exception.IMessageKey.Param5;
import com.norbevia.xqe.exception.IMessageKey.Param6;

// Message key constants, and the nested classes that back those keys, including the
// base MessageKey class and its 0 to 6 parameter variants.
public class XQEMessageKeys
{
    public final static Param1 RRT_CurrentMonth = new MessageKey1Param("RRT_CurrentMonth");
    public final static Param1 RRT_CurrentMonthToDate = new MessageKey1Param("RRT_CurrentMonthToDate");
    public final static Param1 RRT_MonthToDateChange = new MessageKey1Param("RRT_MonthToDateChange");
    public final static Param1 RRT_NextMonthToDateChange = new MessageKey1Param("RRT_NextMonthToDateChange");
    public final static Param1 RRT_MonthToDatePercentageGrowth = new MessageKey1Param("RRT_MonthToDatePercentageGrowth");
    public final static Param1 RRT_NextMonthToDatePercentageGrowth = new MessageKey1Param("RRT_NextMonthToDatePercentageGrowth");
    public final static Param1 RRT_PriorMonth = new MessageKey1Param("RRT_PriorMonth");
    public final static Param1 RRT_NextMonth = new MessageKey1Param("RRT_NextMonth");
    public final static Param1 RRT_PriorMonthToDate = new MessageKey1Param("RRT_PriorMonthToDate");
    public final static Param1 RRT_NextMonthToDate = new MessageKey1Param("RRT_NextMonthToDate");
    public final static Param1 RRT_MonthToDate = new MessageKey1Param("RRT_MonthToDate");
    public final static Param1 RRT_CurrentWeek = new MessageKey1Param("RRT_CurrentWeek");
    public final static Param1 RRT_CurrentWeekToDate = new MessageKey1Param("RRT_CurrentWeekToDate");
    public final static Param1 RRT_WeekToDateChange = new MessageKey1Param("RRT_WeekToDateChange");
    public final static Param1 RRT_NextWeekToDateChange = new MessageKey1Param("RRT_NextWeekToDateChange");
    public final static Param1 RRT_WeekToDatePercentageGrowth = new MessageKey1Param("RRT_WeekToDatePercentageGrowth");
    public final static Param1 RRT_NextWeekToDatePercentageGrowth = new MessageKey1Param("RRT_NextWeekToDatePercentageGrowth");
    public final static Param1 RRT_PriorWeek = new MessageKey1Param("RRT_PriorWeek");
    public final static Param1 RRT_NextWeek = new MessageKey1Param("RRT_NextWeek");
    public final static Param1 RRT_PriorWeekToDate = new MessageKey1Param("RRT_PriorWeekToDate");
    public final static Param1 RRT_NextWeekToDate = new MessageKey1Param("RRT_NextWeekToDate");
    public final static Param1 RRT_WeekToDate = new MessageKey1Param("RRT_WeekToDate");
    public final static Param1 RRT_CurrentDay = new MessageKey1Param("RRT_CurrentDay");
    public final static Param1 RRT_CurrentDayToDate = new MessageKey1Param("RRT_CurrentDayToDate");
    public final static Param1 RRT_DayToDateChange = new MessageKey1Param("RRT_DayToDateChange");
    public final static Param1 RRT_NextDayToDateChange = new MessageKey1Param("RRT_NextDayToDateChange");
    public final static Param1 RRT_DayToDatePercentageGrowth = new MessageKey1Param("RRT_DayToDatePercentageGrowth");
    public final static Param1 RRT_NextDayToDatePercentageGrowth = new MessageKey1Param("RRT_NextDayToDatePercentageGrowth");
    public final static Param1 RRT_PriorDay = new MessageKey1Param("RRT_PriorDay");
    public final static Param1 RRT_NextDay = new MessageKey1Param("RRT_NextDay");
    public final static Param1 RRT_PriorDayToDate = new MessageKey1Param("RRT_PriorDayToDate");
    public final static Param1 RRT_NextDayToDate = new MessageKey1Param("RRT_NextDayToDate");
    public final static Param1 RRT_DayToDate = new MessageKey1Param("RRT_DayToDate");
    public final static Param1 RRT_CurrentHour = new MessageKey1Param("RRT_CurrentHour");
    public final static Param1 RRT_CurrentHourToDate = new MessageKey1Param("RRT_CurrentHourToDate");
    public final static Param1 RRT_HourToDateChange = new MessageKey1Param("RRT_HourToDateChange");
    public final static Param1 RRT_NextHourToDateChange = new MessageKey1Param("RRT_NextHourToDateChange");
    public final static Param1 RRT_HourToDatePercentageGrowth = new MessageKey1Param("RRT_HourToDatePercentageGrowth");
    public final static Param1 RRT_NextHourToDatePercentageGrowth = new MessageKey1Param("RRT_NextHourToDatePercentageGrowth");
    public final static Param1 RRT_PriorHour = new MessageKey1Param("RRT_PriorHour");
    public final static Param1 RRT_NextHour = new MessageKey1Param("RRT_NextHour");
    public final static Param1 RRT_PriorHourToDate = new MessageKey1Param("RRT_PriorHourToDate");
    public final static Param1 RRT_NextHourToDate = new MessageKey1Param("RRT_NextHourToDate");
    public final static Param1 RRT_HourToDate = new MessageKey1Param("RRT_HourToDate");
    public final static Param1 RRT_CurrentMinute = new MessageKey1Param("RRT_CurrentMinute");
    public final static Param1 RRT_CurrentMinuteToDate = new MessageKey1Param("RRT_CurrentMinuteToDate");
    public final static Param1 RRT_MinuteToDateChange = new MessageKey1Param("RRT_MinuteToDateChange");
    public final static Param1 RRT_NextMinuteToDateChange = new MessageKey1Param("RRT_NextMinuteToDateChange");
    public final static Param1 RRT_MinuteToDatePercentageGrowth = new MessageKey1Param("RRT_MinuteToDatePercentageGrowth");
    public final static Param1 RRT_NextMinuteToDatePercentageGrowth = new MessageKey1Param("RRT_NextMinuteToDatePercentageGrowth");
    public final static Param1 RRT_PriorMinute = new MessageKey1Param("RRT_PriorMinute");
    public final static Param1 RRT_NextMinute = new MessageKey1Param("RRT_NextMinute");
    public final static Param1 RRT_PriorMinuteToDate = new MessageKey1Param("RRT_PriorMinuteToDate");
    public final static Param1 RRT_NextMinuteToDate = new MessageKey1Param("RRT_NextMinuteToDate");
    public final static Param1 RRT_MinuteToDate = new MessageKey1Param("RRT_MinuteToDate");
    public final static Param1 RRT_CurrentSecond = new MessageKey1Param("RRT_CurrentSecond");
    public final static Param1 RRT_PriorSecond = new MessageKey1Param("RRT_PriorSecond");
    public final static Param1 RRT_NextSecond = new MessageKey1Param("RRT_NextSecond");
    public final static Param1 RRT_CurrentPeriod = new MessageKey1Param("RRT_CurrentPeriod");
    public final static Param1 RRT_CurrentPeriodToDate = new MessageKey1Param("RRT_CurrentPeriodToDate");
    public final static Param1 RRT_PeriodToDateChange = new MessageKey1Param("RRT_PeriodToDateChange");
    public final static Param1 RRT_NextPeriodToDateChange = new MessageKey1Param("RRT_NextPeriodToDateChange");
    public final static Param1 RRT_PeriodToDatePercentageGrowth = new MessageKey1Param("RRT_PeriodToDatePercentageGrowth");
    public final static Param1 RRT_NextPeriodToDatePercentageGrowth = new MessageKey1Param("RRT_NextPeriodToDatePercentageGrowth");
    public final static Param1 RRT_PriorPeriod = new MessageKey1Param("RRT_PriorPeriod");
    public final static Param1 RRT_NextPeriod = new MessageKey1Param("RRT_NextPeriod");
    public final static Param1 RRT_PriorPeriodToDate = new MessageKey1Param("RRT_PriorPeriodToDate");
    public final static Param1 RRT_NextPeriodToDate = new MessageKey1Param("RRT_NextPeriodToDate");
    public final static Param1 RRT_PeriodToDate = new MessageKey1Param("RRT_PeriodToDate");
    public final static Param1 RRT_CurrentSeason = new MessageKey1Param("RRT_CurrentSeason");
    public final static Param1 RRT_CurrentSeasonToDate = new MessageKey1Param("RRT_CurrentSeasonToDate");
    public final static Param1 RRT_SeasonToDateChange = new MessageKey1Param("RRT_SeasonToDateChange");
    public final static Param1 RRT_NextSeasonToDateChange = new MessageKey1Param("RRT_NextSeasonToDateChange");
    public final static Param1 RRT_SeasonToDatePercentageGrowth = new MessageKey1Param("RRT_SeasonToDatePercentageGrowth");
    public final static Param1 RRT_NextSeasonToDatePercentageGrowth = new MessageKey1Param("RRT_NextSeasonToDatePercentageGrowth");
    public final static Param1 RRT_PriorSeason = new MessageKey1Param("RRT_PriorSeason");
    public final static Param1 RRT_NextSeason = new MessageKey1Param("RRT_NextSeason");
    public final static Param1 RRT_PriorSeasonToDate = new MessageKey1Param("RRT_PriorSeasonToDate");
    public final static Param1 RRT_NextSeasonToDate = new MessageKey1Param("RRT_NextSeasonToDate");
    public final static Param1 RRT_SeasonToDate = new MessageKey1Param("RRT_SeasonToDate");
    public final static Param1 RRT_CurrentHoliday = new MessageKey1Param("RRT_CurrentHoliday");
    public final static Param1 RRT_CurrentHolidayToDate = new MessageKey1Param("RRT_CurrentHolidayToDate");
    public final static Param1 RRT_HolidayToDateChange = new MessageKey1Param("RRT_HolidayToDateChange");
    public final static Param1 RRT_NextHolidayToDateChange = new MessageKey1Param("RRT_NextHolidayToDateChange");
    public final static Param1 RRT_HolidayToDatePercentageGrowth = new MessageKey1Param("RRT_HolidayToDatePercentageGrowth");
    public final static Param1 RRT_NextHolidayToDatePercentageGrowth = new MessageKey1Param("RRT_NextHolidayToDatePercentageGrowth");
    public final static Param1 RRT_PriorHoliday = new MessageKey1Param("RRT_PriorHoliday");
    public final static Param1 RRT_NextHoliday = new MessageKey1Param("RRT_NextHoliday");
    public final static Param1 RRT_PriorHolidayToDate = new MessageKey1Param("RRT_PriorHolidayToDate");
    public final static Param1 RRT_NextHolidayToDate = new MessageKey1Param("RRT_NextHolidayToDate");
    public final static Param1 RRT_HolidayToDate = new MessageKey1Param("RRT_HolidayToDate");
    public final static Param1 RRT_CurrentSemester = new MessageKey1Param("RRT_CurrentSemester");
    public final static Param1 RRT_CurrentSemesterToDate = new MessageKey1Param("RRT_CurrentSemesterToDate");
    public final static Param1 RRT_SemesterToDateChange = new MessageKey1Param("RRT_SemesterToDateChange");
    public final static Param1 RRT_NextSemesterToDateChange = new MessageKey1Param("RRT_NextSemesterToDateChange");
    public final static Param1 RRT_SemesterToDatePercentageGrowth = new MessageKey1Param("RRT_SemesterToDatePercentageGrowth");
    public final static Param1 RRT_NextSemesterToDatePercentageGrowth = new MessageKey1Param("RRT_NextSemesterToDatePercentageGrowth");
    public final static Param1 RRT_PriorSemester = new MessageKey1Param("RRT_PriorSemester");
    public final static Param1 RRT_NextSemester = new MessageKey1Param("RRT_NextSemester");
    public final static Param1 RRT_PriorSemesterToDate = new MessageKey1Param("RRT_PriorSemesterToDate");
    public final static Param1 RRT_NextSemesterToDate = new MessageKey1Param("RRT_NextSemesterToDate");
    public final static Param1 RRT_SemesterToDate = new MessageKey1Param("RRT_SemesterToDate");
    public final static Param1 RRT_CurrentTrimester = new MessageKey1Param("RRT_CurrentTrimester");
    public final static Param1 RRT_CurrentTrimesterToDate = new MessageKey1Param("RRT_CurrentTrimesterToDate");
    public final static Param1 RRT_TrimesterToDateChange = new MessageKey1Param("RRT_TrimesterToDateChange");
    public final static Param1 RRT_NextTrimesterToDateChange = new MessageKey1Param("RRT_NextTrimesterToDateChange");
    public final static Param1 RRT_TrimesterToDatePercentageGrowth = new MessageKey1Param("RRT_TrimesterToDatePercentageGrowth");
    public final static Param1 RRT_NextTrimesterToDatePercentageGrowth = new MessageKey1Param("RRT_NextTrimesterToDatePercentageGrowth");
    public final static Param1 RRT_PriorTrimester = new MessageKey1Param("RRT_PriorTrimester");
    public final static Param1 RRT_NextTrimester = new MessageKey1Param("RRT_NextTrimester");
    public final static Param1 RRT_PriorTrimesterToDate = new MessageKey1Param("RRT_PriorTrimesterToDate");
    public final static Param1 RRT_NextTrimesterToDate = new MessageKey1Param("RRT_NextTrimesterToDate");
    public final static Param1 RRT_TrimesterToDate = new MessageKey1Param("RRT_TrimesterToDate");

    public final static Param1 URL_SearchableURL = new MessageKey1Param("URL_SearchableURL");

    public final static Param0 MSR_InvalidModuleDefinition = new MessageKey0Param("MSR_InvalidModuleDefinition");
    public final static Param1 MSR_InvalidDataType = new MessageKey1Param("MSR_InvalidDataType" );
    public final static Param1 MSR_ReferenceMissing = new MessageKey1Param("MSR_ReferenceMissing");
    public final static Param1 MSR_FacetDisabled = new MessageKey1Param("MSR_FacetDisabled");
    public final static Param3 MSR_InvalidMoserCommandSpec = new MessageKey3Param("MSR_InvalidMoserCommandSpec");
    public final static Param1 MSR_InvalidMoserFunctionType = new MessageKey1Param("MSR_InvalidMoserFunctionType");
    public final static Param1 MSR_SnapshotSizeLimitExceeded = new MessageKey1Param("MSR_SnapshotSizeLimitExceeded");
    public final static Param2 MSR_NoRelationship = new MessageKey2Param("MSR_NoRelationship");
    public final static Param1 MSR_DataTyeMissing = new MessageKey1Param("MSR_DataTyeMissing");
    public final static Param1 MSR_InvalidQuerySubject = new MessageKey1Param("MSR_InvalidQuerySubject");
    public final static Param3 MSR_QueryItemNoExpr = new MessageKey3Param("MSR_QueryItemNoExpr");
    public final static Param2 MSR_CalculationNoExpr = new MessageKey2Param("MSR_CalculationNoExpr");
    public final static Param1 MSR_ErrorLoadDataFile = new MessageKey1Param("MSR_ErrorLoadDataFile");
    public final static Param2 MSR_CalculationMissingRef = new MessageKey2Param("MSR_CalculationMissingRef");
    public final static Param2 MSR_FilterMissingRef = new MessageKey2Param("MSR_FilterMissingRef");
    public final static Param2 MSR_ColumnMissingRef = new MessageKey2Param("MSR_ColumnMissingRef");
    public final static Param1 MSR_LoopInModule = new MessageKey1Param("MSR_LoopInModule");
    public final static Param0 MSR_ValidationCalculationExpression = new MessageKey0Param("MSR_ValidationCalculationExpression");
    public final static Param3 MSR_StaleDataAccess = new MessageKey3Param("MSR_StaleDataAccess");
    public final static Param1 MSR_PersistMDInfoFailure = new MessageKey1Param("MSR_PersistMDInfoFailure");
    public final static Param1 MSR_FailMoserService = new MessageKey1Param("MSR_FailMoserService");
    public final static Param4 MSR_TableNotFound = new MessageKey4Param("MSR_TableNotFound");
    public final static Param2 MSR_ExpressionParsingError = new MessageKey2Param("MSR_ExpressionParsingError");
    public final static Param0 MSR_SplitRefNotFound = new MessageKey0Param("MSR_SplitRefNotFound");
    public final static Param1 MSR_ParentSplitRefNotFound = new MessageKey1Param("MSR_ParentSplitRefNotFound");
    public final static Param2 MSR_InvalideCalculatedQueryItem = new MessageKey2Param("MSR_InvalideCalculatedQueryItem");
    public final static Param1 MSR_InvalideCalculatedExpression = new MessageKey1Param("MSR_InvalideCalculatedExpression");
    public final static Param1 MSR_InvalideDataSource = new MessageKey1Param("MSR_InvalideDataSource");

    public final static Param1 PDB_FailCreateDataset = new MessageKey1Param("PDB_FailCreateDataset");

    public final static Param0 FLT_ComputeServiceNotRunningError = new MessageKey0Param("FLT_ComputeServiceNotRunningError");
    public final static Param0 FLT_ComputeServiceOOMException = new MessageKey0Param("FLT_ComputeServiceOOMException");
    public final static Param1 FLT_ComputeServiceTooManySelfJoins = new MessageKey1Param("FLT_ComputeServiceTooManySelfJoins");
    public final static Param0 FLT_ComputeServiceRequestTimeout = new MessageKey0Param("FLT_ComputeServiceRequestTimeout");
    public final static Param0 FLT_ComputeServiceRequestCanceledByWLM = new MessageKey0Param("FLT_ComputeServiceRequestCanceledByWLM");
    public final static Param0 FLT_ComputeServiceRequestCanceledByShutdown = new MessageKey0Param("FLT_ComputeServiceRequestCanceledByShutdown");
    public final static Param1 FLT_ComputeServicePrepareDatasetFailure = new MessageKey1Param("FLT_ComputeServicePrepareDatasetFailure");
    public final static Param0 BIN_binLow = new MessageKey0Param("BIN_binLow");
    public final static Param0 BIN_binMiddle = new MessageKey0Param("BIN_binMiddle");
    public final static Param0 BIN_binHigh = new MessageKey0Param("BIN_binHigh");
    public final static Param0 BIN_binNull = new MessageKey0Param("BIN_binNull");
    private static class MessageKey implements IMessageKey
    {
        private String name;
        public MessageKey(String nam)
        {
            name = nam;
        }
        public String toString()
        {
            return name;
        }
        public String getName()
        {
            return name;
        }
        
        public String getBundleFileName()
        {
            return "xqejavamsgs";
        }
        
        public String getBundleKeyPrefix()
        {
            return "XQE";
        }
    }
    private static class MessageKey0Param extends MessageKey implements Param0
    {
        public MessageKey0Param(String name)
        {
            super(name);
        }
    }
    private static class MessageKey1Param extends MessageKey implements Param1
    {
        public MessageKey1Param(String name)
        {
            super(name);
        }
    }
    private static class MessageKey2Param extends MessageKey implements Param2
    {
        public MessageKey2Param(String name)
        {
            super(name);
        }
    }
    private static class MessageKey3Param extends MessageKey implements Param3
    {
        public MessageKey3Param(String name)
        {
            super(name);
        }
    }
    private static class MessageKey4Param extends MessageKey implements Param4
    {
        public MessageKey4Param(String name)
        {
            super(name);
        }
    }
    private static class MessageKey5Param extends MessageKey implements Param5
    {
        public MessageKey5Param(String name)
        {
            super(name);
        }
    }
    private static class MessageKey6Param extends MessageKey implements Param6
    {
        public MessageKey6Param(String name)
        {
            super(name);
        }
    }
}
