// Stand-in for the database's public client API (the maker's package): Avro binary encoding of records.
package com.midadex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.avro.Schema;
import org.apache.avro.generic.IndexedRecord;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.io.EncoderFactory;
import org.apache.avro.specific.SpecificData;
import org.apache.avro.specific.SpecificDatumReader;
import org.apache.avro.specific.SpecificDatumWriter;

public final class Avro {
    /** Also finds a nested protocol record or enum whose schema names another namespace. */
    private static final SpecificData DATA = new SpecificData() {
        @Override
        public Class getClass(Schema schema) {
            Class found = super.getClass(schema);
            if (found == null && (schema.getType() == Schema.Type.RECORD || schema.getType() == Schema.Type.ENUM)) {
                try {
                    found = Class.forName("com.midadex.protocol." + schema.getName());
                } catch (ClassNotFoundException e) {
                    found = null;
                }
            }
            return found;
        }
    };

    private Avro() {
    }

    public static ByteBuffer encode(IndexedRecord record) throws MidaDexException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            BinaryEncoder encoder = EncoderFactory.get().binaryEncoder(out, null);
            new SpecificDatumWriter<IndexedRecord>(record.getSchema(), DATA).write(record, encoder);
            encoder.flush();
            return ByteBuffer.wrap(out.toByteArray());
        } catch (IOException | RuntimeException e) {
            throw new MidaDexException("Unable to encode " + record.getSchema().getName() + ": " + e.getMessage(), e);
        }
    }

    /** Encodes each record of the list (a buffer in it is already encoded); a null list encodes to an empty one. */
    public static List<ByteBuffer> encode(List<?> records) throws MidaDexException {
        List<ByteBuffer> encoded = new ArrayList<>();
        if (records != null) {
            for (Object record : records) {
                encoded.add(record instanceof ByteBuffer ? (ByteBuffer) record : encode((IndexedRecord) record));
            }
        }
        return encoded;
    }

    /** Reads the buffer's remaining bytes into the given record, which is returned. */
    public static <T extends IndexedRecord> T decode(T record, ByteBuffer buffer) throws MidaDexException {
        try {
            byte[] bytes = new byte[buffer.remaining()];
            buffer.duplicate().get(bytes);
            // Fields are cleared first, so that a list or map already in the record is replaced, not refilled.
            for (int i = 0; i < record.getSchema().getFields().size(); i++) {
                record.put(i, null);
            }
            return new SpecificDatumReader<T>(record.getSchema(), record.getSchema(), DATA)
                    .read(record, DecoderFactory.get().binaryDecoder(bytes, null));
        } catch (IOException | RuntimeException e) {
            throw new MidaDexException("Unable to decode " + record.getSchema().getName() + ": " + e.getMessage(), e);
        }
    }
}
