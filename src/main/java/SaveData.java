/*
 * Holds a save record as NUL-terminated UTF-8 fields: a title, a subtitle, a decimal count and a
 * tag, followed by rows of three fields each. parse fills the public fields from that byte form
 * and tracks the smallest and largest row id. toBytes writes the same layout back, leaving out the
 * id range, record id and loaded flag.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public final class SaveData {
    public String title;
    public String subtitle;
    public int count;
    public String tag = "";
    public Vector rows;
    public long maxId;
    public long minId;
    public boolean loaded;
    public int recordId;

    public boolean parse(byte[] data, int recordId) throws UnsupportedEncodingException {
        this.recordId = recordId;
        rows = new Vector();
        // When no rows are read, both ends of the range stay 0.
        maxId = 0;
        minId = 0;
        String[] currentRow = null;
        int start = 0;
        int fieldIndex = 0;
        // Only bytes up to the last NUL are read; anything after it is ignored.
        for (int i = 0; i < data.length; i++) {
            if (data[i] != 0) continue;
            byte[] bytes = new byte[i - start];
            System.arraycopy(data, start, bytes, 0, bytes.length);
            String field = new String(bytes, "UTF-8");
            // Row fields get indexes from 6 upward, because the tag step jumps the index to 5
            // before the increment, so fieldIndex % 3 gives 0, 1, 2 for each row's columns.
            if (fieldIndex >= 4) {
                if (fieldIndex % 3 == 0) {
                    if (currentRow != null) {
                        rows.addElement(currentRow);
                    }
                    currentRow = new String[3];
                }
                // Column 0 of each row is a number. It is parsed right after storing to update the
                // id range, and a non-numeric value throws NumberFormatException.
                currentRow[fieldIndex % 3] = field;
                if (fieldIndex % 3 == 0) {
                    long id = Long.parseLong(currentRow[0]);
                    // The first row of this parse sets both ends of the range.
                    if (id > maxId || rows.isEmpty()) {
                        maxId = id;
                    }
                    if (id < minId || rows.isEmpty()) {
                        minId = id;
                    }
                }
            } else if (fieldIndex == 0) {
                title = field;
            } else if (fieldIndex == 1) {
                subtitle = field;
            } else if (fieldIndex == 2) {
                count = Integer.parseInt(field);
            } else if (fieldIndex == 3) {
                tag = field;
                fieldIndex = 5;
            }
            start = i + 1;
            fieldIndex++;
        }
        // The last row is added even if it has fewer than three fields, leaving its missing
        // columns null. For T, S, 2, g, 7, a, b, each NUL-terminated, this gives title T, count 2,
        // tag g and one row {7, a, b} with min and max id 7.
        if (currentRow != null) {
            rows.addElement(currentRow);
        }
        loaded = true;
        return true;
    }

    public byte[] toBytes() {
        ByteArrayOutputStream out = null;
        try {
            out = new ByteArrayOutputStream();
            out.write(title.getBytes("UTF-8"));
            out.write(0);
            out.write(subtitle.getBytes("UTF-8"));
            out.write(0);
            out.write(String.valueOf(count).getBytes("UTF-8"));
            out.write(0);
            out.write(tag.getBytes("UTF-8"));
            out.write(0);
            for (int i = 0; i < rows.size(); i++) {
                String[] row = (String[]) rows.elementAt(i);
                for (int j = 0; j < row.length; j++) {
                    out.write(row[j].getBytes("UTF-8"));
                    out.write(0);
                }
            }
            byte[] bytes = out.toByteArray();
            return bytes;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, such as a null title, subtitle or row column, returns null.
            return null;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
            }
        }
    }
}
