package com.a.a.bp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MIDP's RecordStore (obfuscated name): the records of each store live in one file
 * in the folder that the system property {@code rms.dir} names (default {@code rms} under the
 * working directory). Record ids start at 1.
 */
public class f {
    private final File file;
    private final List<byte[]> records = new ArrayList<>();

    private f(File file) {
        this.file = file;
    }

    /** openRecordStore(name, createIfNecessary). */
    public static synchronized f f(String name, boolean create) throws IOException {
        if (name == null || name.isEmpty() || name.length() > 32) {
            throw new IllegalArgumentException("record store name: " + name);
        }
        File file = new File(System.getProperty("rms.dir", "rms"), name + ".rms");
        f store = new f(file);
        if (file.exists()) {
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                for (int n = in.readInt(); n > 0; n--) {
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    store.records.add(data);
                }
            }
        } else if (create) {
            store.write();
        } else {
            throw new FileNotFoundException("record store " + name);
        }
        return store;
    }

    /** getNumRecords(). */
    public synchronized int lv() {
        return records.size();
    }

    /** getRecordSize(id). */
    public synchronized int bO(int id) throws IOException {
        return record(id).length;
    }

    /** getRecord(id): a copy, null for an empty record. */
    public synchronized byte[] bP(int id) throws IOException {
        byte[] data = record(id);
        return data.length == 0 ? null : data.clone();
    }

    /** setRecord(id, data, offset, length). */
    public synchronized void a(int id, byte[] data, int offset, int length) throws IOException {
        record(id);
        records.set(id - 1, copy(data, offset, length));
        write();
    }

    /** addRecord(data, offset, length): the new record's id. */
    public synchronized int e(byte[] data, int offset, int length) throws IOException {
        records.add(copy(data, offset, length));
        write();
        return records.size();
    }

    /** closeRecordStore(): every change is already on disk. */
    public void lu() {
    }

    private byte[] record(int id) throws IOException {
        if (id < 1 || id > records.size()) {
            throw new IOException("invalid record id " + id);
        }
        return records.get(id - 1);
    }

    private static byte[] copy(byte[] data, int offset, int length) {
        byte[] out = new byte[length];
        System.arraycopy(data, offset, out, 0, length);
        return out;
    }

    private void write() throws IOException {
        file.getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(records.size());
            for (byte[] data : records) {
                out.writeInt(data.length);
                out.write(data);
            }
        }
    }
}
