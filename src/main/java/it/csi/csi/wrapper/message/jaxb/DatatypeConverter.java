/*
 * Converts between java.util.Date or boolean values and XML literal strings, delegating date
 * handling to the JAXB DatatypeConverter. Date-time parsing first tries a strict xsd:dateTime,
 * then retries with the space separator swapped for 'T'. Printing turns a null Date into an empty
 * string, and the boolean helpers use fixed-case literals.
 */
package it.csi.csi.wrapper.message.jaxb;

import java.util.Calendar;
import java.util.Date;

public class DatatypeConverter
{
   public static java.util.Date parseDateTime( String literalDT )
   {
      // trying simple case
      Calendar cal = null;
      try
      {
         cal = javax.xml.bind.DatatypeConverter.parseDateTime( literalDT );
      }
      catch ( IllegalArgumentException e )
      {
         // not a plain xsd:dateTime, fall through to the alternative format
         cal = null;
      }
      if ( cal != null )
         return cal.getTime();

      // trying to use a format "yyyy-mm-dd hh:ii:ss"
      if ( literalDT.length() > 10 )
      {
         // Unlike the first attempt, a failure here is not caught, so the IllegalArgumentException
         // reaches the caller.
         cal = javax.xml.bind.DatatypeConverter.parseDateTime( literalDT.replace( ' ', 'T' ) );
         if ( cal != null )
            return cal.getTime();
      }
      else
         return null;
      
      return null;
   }

   public static String printDateTime( Date dt )
   {
      if ( dt != null )
      {
         // The Calendar takes the JVM default time zone, so the printed literal carries that
         // offset.
         Calendar cal = Calendar.getInstance();
         cal.setTime( dt );
         return javax.xml.bind.DatatypeConverter.printDateTime( cal );
      }
      else
         return "";
   }

   public static java.util.Date parseDate( String literalD )
   {
      Calendar cal = javax.xml.bind.DatatypeConverter.parseDate( literalD );
      if ( cal != null )
         return cal.getTime();
      else
         return null;
   }

   public static String printDate( Date dt )
   {
      if ( dt != null )
      {
         Calendar cal = Calendar.getInstance();
         cal.setTime( dt );
         return javax.xml.bind.DatatypeConverter.printDate( cal );
      }
      else
         return "";
   }

   public static String printBooleanUCase( boolean b )
   {
      if ( b ) return "TRUE";
      else  return "FALSE";
   }
   public static boolean parseBooleanUCase( String lit )
   {
      // Matching is exact and case-sensitive, so "true" or "True" gives false, as do null and "".
      if ( lit != null && !lit.equals( "" ) )
         if ( lit.equals( "TRUE" ) )
            return true;
         else
            return false;
      else
         return false;
      
   }

   public static String printBooleanUCaseInitial( boolean b )
   {
      if ( b ) return "True";
      else  return "False";
   }
   public static boolean parseBooleanUCaseInitial( String lit )
   {
      if ( lit != null && !lit.equals( "" ) )
         if ( lit.equals( "True" ) )
            return true;
         else
            return false;
      else
         return false;
      
   }
}
