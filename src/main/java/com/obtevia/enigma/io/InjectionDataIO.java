/*
 * Reads and writes an injection table as CSV. The file starts with header lines, then a "SUB"
 * marker row, then one row per throttle position (first cell like "50%", then integer quantities
 * by engine speed), and may end with a "dwell" row. read uses a flag for the header/table phase
 * and stops the table at the first row whose label is not a percentage; that row is then checked
 * as the dwell row. write emits the same order: header, marker, throttle rows stepped by the
 * data's throttle scale, and dwell when the data has it.
 */
package com.obtevia.enigma.io;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InjectionDataIO extends AbstractDataIO implements InOutDataIO {
    /**
     * Marker row that ends the header section; read looks for it and write emits it, so both must
     * use the same value.
     */
    private String mark = "SUB";

    @Override
    public void read(InOutData dataIF, Reader reader) throws IOException {
        InjectionData data = (InjectionData)dataIF;
        Pattern throttlePositionPattern = throttlePositionPattern();
        Pattern injectionQuentityPattern = injectionQuentityPattern();
        // Stays false while header rows are passed to readHeaderLine; the marker row itself only
        // flips it and is not parsed.
        boolean isDataLine = false;
        CSVReader csvReader = new CSVReader(reader);
        String[] csv;
        while(true) {
            csv = csvReader.readNext();
            if(csv == null) {
                return;
            }
            if(!isDataLine) {
                if(mark.equals(csv[0])) {
                    isDataLine = true;
                } else {
                    readHeaderLine(dataIF, csv);
                }
                continue;
            }
            Matcher throttlePosMatcher = throttlePositionPattern.matcher(csv[0]);
            // The first row whose label is not "N%" ends the table. That row stays in csv so the
            // dwell check below can inspect it; if the input ends first, read returns before any
            // dwell handling.
            if(!throttlePosMatcher.find()) {
                break;
            }
            String s = throttlePosMatcher.group(1);
            int throttlePos = Integer.valueOf(s);
            // The speed advances only for cells that match the quantity pattern, so a non-numeric
            // cell takes no column. Example: with min 1000 and scale 500, the cells "10","x","12"
            // store 10 at 1000 and 12 at 1500.
            int engineSpeed = data.minEngineSpeed();
            for(int i = 1; i < csv.length; ++i) {
                Matcher m = injectionQuentityPattern.matcher(csv[i]);
                if(!m.find()) {
                    continue;
                }
                int injection = Integer.valueOf(m.group(1));
                data.setInjection(injection, throttlePos, engineSpeed);
                engineSpeed += data.scaleOfEngineSpeed();
                // Cells past the speed that would exceed maxEngineSpeed are ignored.
                if(engineSpeed > data.maxEngineSpeed()) {
                    break;
                }
            }
        }
        if(data.hasDwell()) {
            String dwellLabel = "dwell";
            // Only the row that ended the table is checked; if its label is not exactly "dwell",
            // no dwell values are read.
            if(csv[0].equals(dwellLabel)) {
                // dwell line
                int engineSpeed = data.minEngineSpeed();
                for (int i = 1; i < csv.length; ++i) {
                    Matcher m = injectionQuentityPattern.matcher(csv[i]);
                    if (!m.find()) {
                        continue;
                    }
                    int dwell = Integer.valueOf(m.group(1));
                    // Unlike the injection loop, the position comes from the cell index, so a
                    // skipped cell leaves its slot unchanged instead of shifting later values.
                    data.setDwellWithIndex(dwell, i - 1);
                    engineSpeed += data.scaleOfEngineSpeed();
                    if (engineSpeed > data.maxEngineSpeed()) {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void write(InOutData dataIF, Writer writer) throws IOException {
        InjectionData data = (InjectionData)dataIF;
        CSVWriter csvWriter = new CSVWriter(writer);

        writeHeader(dataIF, writer);

        csvWriter.writeNext(new String[]{mark});

        // The bounds are inclusive; for example, min 0, max 100 and scale 10 give 11 rows.
        for(int throttlePosition = data.minThrottlePosition();
                throttlePosition <= data.maxThrottlePosition();
                throttlePosition += data.scaleOfThrottlePosition()) {
            csvWriter.writeNext(getDataArray(data, throttlePosition));
        }
        if(data.hasDwell()) {
            csvWriter.writeNext(getDwellArray(data));
        }
    }

    private String[] getDataArray(InjectionData data, int throttlePosition) {
        // Emits the label and then getColumnCount values, stepping the speed from minEngineSpeed
        // just as read assigns them.
        int engineSpeedCount = data.getColumnCount();
        String[] array = new String[engineSpeedCount + 1];
        array[0] = formatThrottlePosition(throttlePosition);
        int engineSpeed = data.minEngineSpeed();
        for(int i=0; i<engineSpeedCount; ++i) {
            array[i + 1] = formatInjectionQuentity(data.getInjecton(throttlePosition, engineSpeed));
            engineSpeed += data.scaleOfEngineSpeed();
        }
        return array;
    }

    private String[] getDwellArray(InjectionData data) {
        int engineSpeedCount = data.getColumnCount();
        String[] array = new String[engineSpeedCount + 1];
        array[0] = "dwell";
        for(int i=0; i<engineSpeedCount; ++i) {
            array[i + 1] = formatInjectionQuentity(data.getDwellWithIndex(i));
        }
        return array;
    }

    private Pattern throttlePositionPattern() {
        // One to three digits followed by "%", so "100%" matches but "1000%" or " 50%" do not.
        return Pattern.compile("^([0-9]{1,3})%$");
    }

    private Pattern injectionQuentityPattern() {
        // An optional minus sign and one to four digits; "-12" matches, but "12345" or "1.5" are
        // skipped by read.
        return Pattern.compile("^(-{0,1}[0-9]{1,4})$");
    }

    private String formatThrottlePosition(int throttlePosition) {
        return throttlePosition + "%";
    }

    private String formatInjectionQuentity(int injectionQuentity) {
        return injectionQuentity + "";
    }
}
