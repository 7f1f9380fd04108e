/*
 * Converts a stat value to display text. The built-in time formatter reads any Number as
 * milliseconds and shows it as seconds, as HH:MM:SS, or with a day count.
 */
package com.dorlavan.solgeneos.solgeneosagent.stats;

public interface StatFormatter
{
   // default with HH:MM:SS formatting
   static StatFormatter DefaultTimeFormatter = new StatFormatter() {
      public String format(Object value) {
         if (value instanceof Number) {
            long msecs = ((Number) value).longValue();
            // Below one minute it shows fractional seconds, e.g. 1500 gives "1.500 secs".
            if (msecs < 60000) {
               double secs = msecs / 1000d;
               return String.format("%.3f secs", secs);
            }
            
            int days = (int)(msecs/(1000 * 60 * 60 * 24));
            // hrs counts total hours, not hours within the day; mins and secs are what remains
            // after removing whole hours and whole minutes.
            int hrs = (int)(msecs/(1000 * 60 * 60));
            int mins = (int)((msecs - hrs * 1000L * 60 * 60) / (1000 * 60));
            int secs = (int)((msecs - hrs * 1000L * 60 * 60 - mins * 1000L * 60)/1000);
            
            if (days >= 1) {
               // Subtracting days*24 leaves the hour within the day, e.g. 90061000 ms gives "1
               // days 01:01:01".
               return String.format("%d days %02d:%02d:%02d", days, hrs - days * 24, mins, secs);
            }
         
            return String.format("%02d:%02d:%02d", hrs, mins, secs);
         } else {
            // Non-numeric input, including null, is rejected.
            throw new IllegalArgumentException("illegal value passed to time formatter: " + value);
         }
      }
   };
   
	String format(Object value);
}
