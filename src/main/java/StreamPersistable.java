import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Anything that saves and restores its own state as raw fields on data streams. read must consume
 * the fields in exactly the order write produced them.
 */
public interface StreamPersistable {

    /*
     * Writes the internal serializable (or persistable) state data to the specified <tt>DataOutputStream</tt>.
     *
     * @param dataOutputStream the output stream to write the state data to.
     * @throws java.io.IOException if the data cannot be written.
     */
    void write(DataOutputStream dataOutputStream) throws IOException;

    /*
     * Reads the internal serializable (or persistable) state data from the specified <tt>DataInputStream</tt>.
     *
     * @param dataInputStream the input stream to read the state data from.
     * @throws java.io.IOException if the data cannot be read.
     */
    void read(DataInputStream dataInputStream) throws IOException;

}
