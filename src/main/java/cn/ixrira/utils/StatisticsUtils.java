/*
 * Sends app lifecycle, page and custom events to two analytics agents, TCAgent and StatService,
 * through static wrappers. Every wrapper does nothing when ConfigInfo.DEBUG is true, so debug
 * builds report nothing. Most wrappers catch any exception from the agents and only print its
 * stack trace, so a failing agent does not break the calling screen. The Activity pair
 * onResume/onPause and the Fragment pair onFragmentResume/onFragmentPause mark the start and end
 * of a page on both agents, so each resume call should be matched by a pause from the host's own
 * lifecycle callbacks.
 */
package cn.ixrira.utils;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

import cn.ixrira.data.ConfigInfo;

import com.baidu.mobstat.StatService;
import com.tendcloud.tenddata.TCAgent;

public class StatisticsUtils
{
    /**
     * Fixed label strings for callers to pass as eventLabel; the values go to the agents exactly
     * as written.
     */
    public static final String LBL_MAIN_F10005 = "F10005";
    public static final String LBL_MAIN_F10006 = "F10006";
    public static final String LBL_MAIN_F30003 = "F30003";
    public static final String LBL_TRADE_F20006 = "F20006";
    public static final String LBL_TRADE_F20012 = "F20012";
    public static final String LBL_TRADE_F20002 = "F20002";
    public static final String LBL_TRADE_F20011 = "F20011";
    public static final String LBL_TRADE_F21005 = "F21005";
    public static final String LBL_TRADE_F21021 = "F21021";
    public static final String LBL_TRADE_F20013 = "F20013";
    public static final String LBL_TRADE_F21004 = "F21004";
    public static final String LBL_TRADE_F30001 = "F30001";
    public static final String LBL_OPTIONAL_F10001 = "F10001";
    public static final String LBL_QUOTE_F10002 = "F10002";
    public static final String LBL_QUOTE_F10003 = "F10003";
    public static final String LBL_QUOTE_F10004 = "F10004";
    public static final String LBL_QUOTE_F10007 = "F10007";
    public static final String LBL_QUOTE_F10009 = "F10009";
    /**
     * Fixed id strings for callers to pass as eventId.
     */
    public static final String ID_MAIN = "CMain";
    public static final String ID_NEWS = "CNews";
    public static final String ID_SC = "CSC";
    public static final String ID_OPTIONAL = "COptional";
    public static final String ID_TRADE = "CTrade";
    public static final String ID_BH = "CBH";
    public static final String ID_QUOTE = "CQuote";
    public static final String ID_SET = "CSet";
    /**
     * Reports the Activity leaving the foreground to both agents; call it from the Activity's own
     * onPause so that it closes the page opened by onResume.
     */
    public static void onPause(Activity acti){
      if (!ConfigInfo.DEBUG) {
        try{
          TCAgent.onPause(acti);
          StatService.onPause(acti);
        }catch(Exception e){
          e.printStackTrace();
        }
      }
    }

    /**
     * Reports the Activity coming to the foreground to both agents; pair it with onPause.
     */
    public static void onResume(Activity acti){
      if (!ConfigInfo.DEBUG) {
        try{
          TCAgent.onResume(acti);
          StatService.onResume(acti);
        }catch(Exception e){
          e.printStackTrace();
        }
      }
    }

    /**
     * Sets up TCAgent only; StatService gets no init call here.
     */
    public static void init(Activity acti){
      if (!ConfigInfo.DEBUG) {
      try
      {
        TCAgent.init(acti);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      }
    }

    /**
     * Turns TCAgent's own reporting of uncaught exceptions on or off; in debug builds the setting
     * is left unchanged.
     */
    public static void setReportUncaughtExceptions(boolean isSupport)
    {
      if (!ConfigInfo.DEBUG) {
      try
      {
        TCAgent.setReportUncaughtExceptions(isSupport);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      }
    }
    /**
     * Sends the same id and label to both agents.
     */
    public static void onEvent(Context context, String eventId, String eventLabel) {
      if (!ConfigInfo.DEBUG) {
      try
      {
        TCAgent.onEvent(context, eventId, eventLabel);
        StatService.onEvent(context, eventId, eventLabel);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      }
    }
    public static void onEvent(Context context, String eventId) {
      if (!ConfigInfo.DEBUG) {
      try
      {
        TCAgent.onEvent(context, eventId);
        // StatService is always given a label, so this overload sends the fixed label "无" there
        // while TCAgent gets the id alone.
        StatService.onEvent(context, eventId, "无");
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      }
    }

    /**
     * Records the account id as the label of an "AccountID" event on TCAgent only; this wrapper
     * has no try block, so an exception from TCAgent reaches the caller.
     */
    public static void onLoginEvent(Context context, String accountId){
      if (!ConfigInfo.DEBUG) {
        TCAgent.onEvent(context,"AccountID",accountId);
      }
    }

    /**
     * Builds the label by prefixing funcId with "F"; for example, funcId "10005" gives "F10005",
     * the same form as the LBL_ constants.
     */
    public static void onEventForFunction(Context context, String eventId, String funcId)
    {
      if (!ConfigInfo.DEBUG) {
      try
      {
        TCAgent.onEvent(context, eventId, "F" + funcId);
        StatService.onEvent(context, eventId, "F" + funcId);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      }
    }

    /**
     * Sends eventContent as the label of an "ERROR" event to StatService only.
     */
    public static void onError(Context context, String eventContent)
    {
      if (!ConfigInfo.DEBUG) {
      try
      {
        StatService.onEvent(context,"ERROR",eventContent);
        StatService.onEvent(context,"ERROR",eventContent);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      }
    }

    /**
     * Ends the TCAgent page named by the fragment's fully qualified class name. That name matches
     * the one onFragmentResume opened because both use getClass().getName().
     */
    public static void onFragmentPause(Fragment fragment) {
      if (!ConfigInfo.DEBUG) {
      try
      {
        TCAgent.onPageEnd(fragment.getActivity(), fragment.getClass().getName());
        StatService.onPause(fragment);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      }
    }

    /**
     * Opens the TCAgent page for the fragment and resumes it on StatService; pair it with
     * onFragmentPause.
     */
    public static void onFragmentResume(Fragment fragment) {
      if (!ConfigInfo.DEBUG) {
      try
      {
        TCAgent.onPageStart(fragment.getActivity(), fragment.getClass().getName());
        StatService.onResume(fragment);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      }
    }
}
