/*
 * Stores per-lap timing data and turns it into display strings. Each call to setGiro appends one
 * lap to three parallel lists (lap time, split times, speed), so index g means the same lap in all
 * of them. Every per-lap getter therefore expects 0 <= g < numGiri(). Times are millisecond
 * counts, and the static formatters turn them into minutes, seconds and milliseconds. The
 * difference methods compare a lap, or its splits, against the previous lap or against the fastest
 * one found by getRecord and getRecordInt.
 */
package it.solmenia;

import java.util.ArrayList;
import java.util.List;

public class Run {

    private List<Long> tempigiro=new ArrayList<Long>();
    private List<Integer> velocita = new ArrayList<Integer>();
    /**
     * Split times for each lap; the arrays may differ in length from lap to lap and may be empty.
     */
    private List<Long[]> intermedi=new ArrayList<Long[]>();



    /**
     * Appends to all three lists together, so they stay the same size; the split values are copied
     * into a new Long array rather than stored as the caller's array.
     */
    public void setGiro(long t, long[] p, int vel)
    {
        tempigiro.add(new Long(t));
        Long[] pLong=new Long[p.length];
        for (int i=0;i<p.length;i++)
            pLong[i]=new Long(p[i]);

        intermedi.add(pLong);
        velocita.add(Integer.valueOf(vel));
    }

    public String getTempoGiro(int g)

    {
        return formatTempo(tempigiro.get(g));
    }

    public String[] getIntermedi(int g)
    {
        // A lap recorded with no splits gives null rather than an empty array, so callers must
        // check for it.
        if (intermedi.get(g).length==0)
            return null;

        String [] ritorno=new String[intermedi.get(g).length];
        for (int i=0;i<ritorno.length;i++)
        {
            ritorno[i] = formatTempo(intermedi.get(g)[i]);
        }

        return ritorno;
    }


    public Long[] getIntermediLong(int g)
    {
        if (intermedi.get(g).length==0)
            return null;

        return intermedi.get(g);

    }

    //restituisce un testo formtato dentro un millisecondo long
    public static String formatTempo(long t)
    {
        // Example: 83456 ms gives 1 minute, 23 s and 456 ms, so "1:23:456"; minutes are neither
        // padded nor capped at 59.
        return t/60000+":"
                +secondi((t%60000)/1000)+":"
                +mill(t%1000);
    }

    public static String formatTempoSpeech(long t)
    {
        // Same split as formatTempo but with comma separators and no zero padding, e.g. 83456
        // gives "1, 23, 456".
        return t/60000+", "
                +((t%60000)/1000)+", "
                +(t%1000);
    }

    //restituisce un testo formtato dentro un millisecondo long
    //ma sensa millisecondi
    public static String formatTempoNoMillis(long t)
    {
        return t/60000+":"
                +secondi((t%60000)/1000);
    }

    //restituisce un testo formtato dentro un millisecondo long
    //ma sensa minuti
    public static String formatTempoNoMinuti(long t)
    {
        // Whole seconds are not wrapped at 60, so 83456 gives "83.456"; the difference methods use
        // this for gaps.
        return t/1000+"."
                +mill(t%1000);
    }




    /**
     * Pads to two digits; values of 10 or more, and negatives, are returned as they are.
     */
    public static String secondi(long secondi)
    {
        if (secondi<10)
            return "0"+secondi;
        else
            return ""+secondi;
    }

    private static String mill(long millisecondi)
    {
        if (millisecondi<10)
            return "00"+millisecondi;
        else if (millisecondi<100)
            return "0"+millisecondi;
        else
            return ""+millisecondi;
    }

    public  String getDifferenzaPrec(int g)
    {
        // The first lap has no earlier lap to compare with.
        if (g==0)
            return "";

        String ritorno;
        long differenza=tempigiro.get(g)-tempigiro.get(g-1);
        String segno="";
        if (differenza>0)
            segno="+";
        else if (differenza<0)
            segno="-";

        // The sign is split off so the magnitude can be formatted: 1500 ms slower gives "+1.500",
        // and an equal time gives "0.000" with no sign.
        ritorno=segno+Run.formatTempoNoMinuti(Math.abs(differenza));

        return ritorno;
    }


    public  int getVelocita(int g)
    {
        return velocita.get(g);
    }


    public  String getDifferenzaRecord(int g)
    {
        String ritorno;
        // Compares against the fastest lap, so the record lap itself shows "0.000".
        long differenza=tempigiro.get(g)-tempigiro.get(getRecord());
        String segno="";
        if (differenza>0)
            segno="+";
        else if (differenza<0)
            segno="-";

        ritorno=segno+Run.formatTempoNoMinuti(Math.abs(differenza));

        return ritorno;
    }

    public  String[] getDifferenzaPrecInt(int g)
    {
        String[] ritorno= new String[intermedi.get(g).length];
        for (int i=0;i<ritorno.length;i++) {
            // An index error, such as when the previous lap recorded fewer splits, leaves that
            // entry as an empty string.
            try {
                if (g == 0)
                    ritorno[i] = "";
                else {
                    long differenza = intermedi.get(g)[i] - intermedi.get(g - 1)[i];
                    String segno = "";
                    if (differenza > 0)
                        segno = "+";
                    else if (differenza < 0)
                        segno = "-";

                    ritorno[i] = segno + Run.formatTempoNoMinuti(Math.abs(differenza));
                }
            }catch (Exception e)
            {
                ritorno[i]="";
            }
        }

        return ritorno;
    }

    public  String[] getDifferenzaRecordInt(int g)
    {
        String[] ritorno= new String[intermedi.get(g).length];

        for (int i=0;i<ritorno.length;i++) {
            try {
                // getRecordInt returns -1 when no lap has split i; the list lookup with -1 then
                // throws, and the catch turns that entry into an empty string.
                long differenza = intermedi.get(g)[i] - intermedi.get(getRecordInt(i))[i];
                String segno = "";
                if (differenza > 0)
                    segno = "+";
                else if (differenza < 0)
                    segno = "-";

                ritorno[i] = segno + Run.formatTempoNoMinuti(Math.abs(differenza));
            }catch (Exception e)
            {

                ritorno[i]="";
            }
        }

        return ritorno;
    }

    //restitisce l'indice del giro piu' veloce
    public int getRecord()
    {

        int ritorno=0;
        // A val of 0 means no candidate yet, so the first lap is always taken and a lap time of
        // exactly 0 is replaced by the next lap; an empty list gives 0.
        long val=0;

        for (int i=0;i<tempigiro.size();i++)
        {
            if (tempigiro.get(i)<val || val==0 )
            {
                val=tempigiro.get(i);
                ritorno=i;
            }
        }

        return ritorno;
    }

    //restitisce l'indice del punto intermedio piu' veloce
    public int getRecordInt(int posizione)
    {

        // Laps whose split array is too short for this position are skipped by the catch; if none
        // has it, -1 is returned.
        int ritorno=-1;
        long val=0;

        for (int i=0;i<intermedi.size();i++)
        {
            try {
                if (intermedi.get(i)[posizione] < val || val == 0) {
                    val = intermedi.get(i)[posizione];
                    ritorno = i;
                }
            }catch(Exception e)
            {}
        }

        return ritorno;
    }

    //restitisce il tempo del punto intermedio piu' veloce
    public long getRecordIntTime(int posizione)
    {

        // Same scan as getRecordInt but keeps the time instead of the index; 0 means no lap had
        // this split.
        long val=0;

        for (int i=0;i<intermedi.size();i++)
         {
            try {
                if (intermedi.get(i)[posizione] < val || val == 0)
                    val = intermedi.get(i)[posizione];
            }catch(Exception e)
            {}
        }

        return val;
    }



    //restitisce il numero dei giri
    public int numGiri()
    {
        return tempigiro.size();
    }




}
