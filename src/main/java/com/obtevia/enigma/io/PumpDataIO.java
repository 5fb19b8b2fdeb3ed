/*
 * Reads and writes pump settings as CSV: header lines, a "PUMP" marker, then a switch row (flag
 * and time), a quantity row and a percent row. read is a state machine driven by index, where 0 is
 * the header and 1 to 3 are the sections. The value of index selects both the pattern the row's
 * first cell must match and the reader to run. write emits the same sequence, so the two must
 * change together.
 */
package com.obtevia.enigma.io;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PumpDataIO extends AbstractDataIO implements InOutDataIO {
    private static final int TYPE_SWITCH = 1;
    private static final int TYPE_QUANTITY = 2;
    private static final int TYPE_PERCENT = 3;

    /**
     * Indexed by the read state; slot 0 is the header phase and has no type or pattern.
     */
    private static final int[] TYPES = {
            0, TYPE_SWITCH, TYPE_QUANTITY, TYPE_PERCENT
    };
    /**
     * Built once during class initialisation; slot 0 is null because header rows never use a
     * pattern.
     */
    private static Pattern[] patterns = {
            null,
            switchPattern(),
            quentityPattern(),
            percentPattern(),
    };
    private String mark = "PUMP";

    @Override
    public void read(InOutData dataIF, Reader reader) throws IOException {
        PumpData data = (PumpData)dataIF;
        CSVReader csvReader = new CSVReader(reader);

        String[] csv;
        int index = 0;
        while((csv = csvReader.readNext()) != null) {
            // A row whose first cell fails the current section's pattern is skipped without
            // advancing, so stray rows between sections are ignored.
            if(index > 0) {
                Pattern pattern = patterns[index];
                Matcher matcher = pattern.matcher(csv[0]);
                if(!matcher.find()) {
                    continue;
                }

                switch(TYPES[index]) {
                    case TYPE_SWITCH:
                        readSwitch(data, csv);
                        ++index;
                        break;
                    case TYPE_QUANTITY:
                        readQuantity(data, csv);
                        ++index;
                        break;
                    case TYPE_PERCENT:
                        readPercent(data, csv);
                        ++index;
                        break;
                    default:
                        break;
                }
            } else {
                // The marker row is consumed and moves reading to the switch section.
                if(mark.equals(csv[0])) {
                    index = 1;
                    continue;
                }
                readHeaderLine(dataIF, csv);
            }

            // After the percent row, index reaches 4 (TYPES.length) and the remaining lines are
            // ignored. If the input ends earlier, the unread sections keep their current values.
            if(index >= TYPES.length) {
                break;
            }
        }
    }

    @Override
    public void write(InOutData dataIF, Writer writer) throws IOException {
        PumpData data = (PumpData)dataIF;
        CSVWriter csvWriter = new CSVWriter(writer);
        writeHeader(dataIF, writer);
        csvWriter.writeNext(new String[]{mark});

        // pump switch
        String[] array = new String[2];
        // The time comes from getTime, so an unset time is written as 100 and a time below 100 is
        // written as 500.
        array[0] = data.isSwitchOn() ? "1" : "0";
        array[1] = String.valueOf(data.getTime());
        csvWriter.writeNext(array);

        // pump data
        csvWriter.writeNext(getPumpQuantityArray(data));
        csvWriter.writeNext(getPumpPercentArray(data));
    }


    private void readSwitch(PumpData data, String[] csv) {
        if ("1".equals(csv[0])) {
            data.setSwitchOn(true);
        } else {
            data.setSwitchOn(false);
        }
        if(csv.length > 1) {
            // pump time
            try {
                // A non-numeric time stores 0, which getTime later reports as 500.
                data.setTime(Integer.parseInt(csv[1]));
            } catch (Exception e) {
                data.setTime(0);
            }
        }
    }

    private void readQuantity(PumpData data, String[] csv) {
        // Extra cells are ignored, and a short row leaves the remaining quantities unchanged. Only
        // the first cell was checked by the pattern, so a later non-numeric cell throws
        // NumberFormatException out of read.
        for(int i=0; i<data.getQuantityDataCount() && i<csv.length; ++i) {
            int v = Integer.valueOf(csv[i]);
            data.setQuantity(i, v);
        }
    }

    private void readPercent(PumpData data, String[] csv) {
        // clear
        for(int i=0; i<data.getPercentDatas().length; ++i) {
            data.setPercent(i, 0);
        }

        for(int i=0; i<data.getPercentDataCount() && i<csv.length; ++i) {
            int v = Integer.valueOf(csv[i]);
            data.setPercent(i, v);
        }
    }

    private String[] getPumpQuantityArray(PumpData data) {
        String[] array = new String[data.getQuantityDataCount()];
        for(int i=0; i<data.getQuantityDataCount(); ++i) {
            array[i] = String.valueOf(data.getQuantity(i));
        }
        return array;
    }

    private String[] getPumpPercentArray(PumpData data) {
        String[] array = new String[data.getPercentDataCount()];
        for(int i=0; i<data.getPercentDataCount(); ++i) {
            array[i] = String.valueOf(data.getPercent(i));
        }
        return array;
    }

    private static Pattern switchPattern() {
        // Exactly one character, 0 or 1.
        return Pattern.compile("^([01]{1})$");
    }

    private static Pattern quentityPattern() {
        return Pattern.compile("^([0-9]{1,4})$");
    }

    private static Pattern percentPattern() {
        // One to three digits, so a percent row whose first cell is "1000" is not recognised and
        // is skipped.
        return Pattern.compile("^([0-9]{1,3})$");
    }
}
