package edu.branovex.csiss.time;

/**
 * 
 * this class contains all the static methods for the time <br>
 * related algorithms. <br>
 */

public class Time {

  /**
   * convert calendar date to Julian Day Number <br>
   * <br>
   * e.g. Sep 21 2007, result would be 2454365 <br>
   * 
   * @param year
   * @param month
   * @param day
   * @return Julian Day Number, or -1 for dates before Nov 24 -4713
   */
  public static long Calendar2JDN(int year, int month, int day) {
    int JDN = -1;

    if (year < -4713)
      return JDN;
    else if (year == -4713) {
      if (month < 11)
        return JDN;
      else if (month == 11) {
        if (day < 24)
          return JDN;
      }
    }

    JDN =
        (367 * (month - 2 - 12 * ((month - 14) / 12)) / 12 - 3 * ((year + 4900 + (month - 14) / 12) / 100) / 4
            + 1461 * (year + 4800 + (month - 14) / 12) / 4 + day - 32075);

    return JDN;
  }

  /**
   * 0 = Monday, 1= Tuesday, 2 = Wednesday....6 = Sunday
   * 
   * @param JDN
   * @return
   */
  public static int JDN2WeekDay(long JDN) {
    int WeekDay = -1;
    WeekDay = (int) (JDN % 7);

    return WeekDay;
  }

  /**
   * the week-num starts with 1 ;<br>
   * <br>
   * the first week of a year begins on the first Tuesday <br>
   * that falls in that year <br>
   * 
   * @param year
   * @param week
   * @return
   */
  public static long WeekNum2JDN(int year, int week) {

    long baseJDN = Calendar2JDN(year, 1, 1);

    long JDNStart = -1;
    /* move to the first Tuesday of the year */
    int i = JDN2WeekDay(baseJDN);

    if (i < 2)
      JDNStart = baseJDN + 1 - i + (week - 1) * 7;
    else
      JDNStart = baseJDN + 8 - i + (week - 1) * 7;

    return JDNStart;

  }

  /**
   * this is the convenience method <br>
   * <br>
   * the starting weekNum is 1
   * 
   * @param year
   * @param month
   * @param day
   * @return
   */
  public static int YMD2WeekNum(int year, int month, int day) {
    int weekNum = JDN2WeekNum(year, Calendar2JDN(year, month, day));

    return weekNum;
  }

  /**
   * convert the JDN to the week number of the year
   * 
   * @param year
   * @param jdn
   * @return the week number, or -1 if jdn is before the first week
   */
  public static int JDN2WeekNum(int year, long jdn) {

    long baseJDN = Calendar2JDN(year, 1, 1);
    long JDNStart = -1;
    /* move to the first Tuesday of the year */
    int i = JDN2WeekDay(baseJDN);

    if (i < 2)
      JDNStart = baseJDN + 1 - i;
    else
      JDNStart = baseJDN + 8 - i;

    int diff = (int) (jdn - JDNStart);

    if (diff < 0)
      return -1;
    else
      return diff / 7 + 1;

  }

  public static YMD JDN2YMD(long JDN) {

    YMD ymd = new YMD();

    int Y, M, D;

    int a, b, c, d, g, y, m;
    int da, db, dc, dg;

    JDN += 32044;

    g = (int) (JDN / 146097L);
    dg = (int) (JDN % 146097L);
    c = (dg / 36524 + 1) * 3 / 4;
    dc = dg - c * 36524;
    b = dc / 1461;
    db = dc % 1461;
    a = (db / 365 + 1) * 3 / 4;
    da = db - a * 365;
    y = g * 400 + c * 100 + b * 4 + a;
    m = (da * 5 + 308) / 153 - 2;
    d = da - (m + 4) * 153 / 5 + 122;

    Y = y - 4800 + (m + 2) / 12;
    M = (m + 2) % 12 + 1;
    D = d + 1;

    ymd.setYear(Y);
    ymd.setMonth(M);
    ymd.setDay(D);

    return ymd;
  }

  public static void main(String[] args) {
    JDN2YMD(Time.WeekNum2JDN(2000, 1));

  }

}
