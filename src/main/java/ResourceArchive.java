/*
 * Reads named files from an archive split into chunk resources named /res plus a chunk number.
 * loadIndex reads the index: chunk size, entry count, then the name, size, chunk and offset of
 * each entry. readResource uses seekEntry to open an entry's chunk at its offset and reads on into
 * following chunks when the entry runs past a chunk's end. The stream, chunk and position are
 * shared static state, so loadIndex must run first and reads cannot overlap. buildImage wraps
 * compact image data into a PNG.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceArchive {

    private static int chunkSize;      // 每个文件块的大小
    private static int entryCount;       // 包内文件数量
    private static int[] entrySizes;      // 每个文件的原始大小

    private static byte[] entryChunks;     // 包内每个文件所在的块号
    private static int[] entryOffsets;    // 包内每个文件在其所在块内的偏移量
    private static String[] entryNames;   // 包内每个文件的名称

    private static InputStream currentStream = null; // 当前文件读取流
    private static int streamPos, // 当前文件读取流的位置指针
                       currentIndex, // 当前文件在包内的从0开始的序号
                       currentChunk; // 当前文件所在的块号

    public static int[] crcTable = new int[256];

    static {
        initCrcTable();
    }

    /**
     * Fills the reflected CRC-32 table used by PNG.
     */
    public static final void initCrcTable() {
        // Each entry is n shifted right eight times, with the polynomial XORed in whenever the low
        // bit is 1; only the store after the eighth shift remains.
        for (int n = 0; n < 256; n++) {
            int c = n;

            for (int k = 0; k < 8; k++) {
                if ((c & 1) == 1) {
                    c = 0xEDB88320 ^ c >>> 1;
                } else {
                    c >>>= 1;
                }

                crcTable[n] = c;
            }
        }

    }

    /**
     * Starts from all ones, folds each byte through the table and inverts the result; the & 255
     * drops the sign extension of negative bytes.
     */
    public static final int crc32(byte[] data, int offset, int length) {
        int crc = -1;

        for (int i = 0; i < length; i++) {
            crc = crcTable[(crc ^ data[offset + i]) & 255] ^ crc >>> 8;
        }

        return ~crc;
    }

    /**
     * Big-endian, as PNG length and CRC fields need; 0x12345678 gives the bytes 12 34 56 78.
     */
    public static final byte[] intToBytes(int value) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) ((value >> 24) & 0xFF);
        bytes[1] = (byte) ((value >> 16) & 0xFF);
        bytes[2] = (byte) ((value >> 8) & 0xFF);
        bytes[3] = (byte) (value & 0xFF);

        return bytes;
    }

    /**
     * Any failure is swallowed, leaving the previous index in place; each chunk number is read as
     * one signed byte.
     */
    public static final void loadIndex(String fileName) {
        try {
            DataInputStream stream = new DataInputStream(MutantAlert.game.getClass().getResourceAsStream(fileName));

            chunkSize = stream.readInt();
            entryCount = stream.readInt();

            entryNames = new String[entryCount];
            entrySizes = new int[entryCount];

            entryChunks = new byte[entryCount];
            entryOffsets = new int[entryCount];

            for (int i = 0; i < entryCount; i++) {
                entryNames[i] = stream.readUTF();
                entrySizes[i] = stream.readInt();

                entryChunks[i] = stream.readByte();
                entryOffsets[i] = stream.readInt();
            }

            stream.close();

            System.gc();
        } catch (Exception ignored) {}
    }

    /**
     * Returns -1 for an unknown name; seekEntry then indexes with -1 and throws, so readResource
     * returns null.
     */
    private static int indexOf(String name) {
        for (int i = 0; i < entryCount; i++) {
            if ((entryNames[i] != null) && name.equals(entryNames[i]))
                return i;
        }

        return -1;
    }

    /**
     * For example, with chunkSize 1000, offset 900 and size 250, the first pass reads min(250,
     * 1000 − 900) = 100 bytes. The next chunk then opens at position 0, and min(150, 1000) = 150
     * bytes finish the file. A later failure returns the buffer as filled so far.
     */
    public static final byte[] readResource(String res) {
        byte[] buf = null;

        try {
            int fileLeft, bytesLeft, bytesRead;

            buf = new byte[fileLeft = seekEntry(res)];

            // 从本块读取当前文件，记录一下剩余的文件长度
            bytesLeft = (fileLeft <= chunkSize - streamPos) ?
                fileLeft : (chunkSize - streamPos);

            bytesRead = 0;

            do {
                // 读取当前块内流的剩余部分
                do {
                    int read;
                    // read may return fewer bytes than asked, so this loop repeats until the
                    // chunk's share is read.
                    bytesRead += read = currentStream.read(
                        buf, bytesRead, bytesLeft);
                    bytesLeft -= read;
                    fileLeft -= read;
                } while (bytesLeft > 0);

                // 若文件读取完毕则跳出外层do while循环
                closeStream();
                if (fileLeft <= 0)
                    break;

                // 若文件读取未完毕则提取下一块
                currentStream = MutantAlert.game.getClass().getResourceAsStream(
                    new StringBuffer("/res").append(
                        ++currentChunk).toString());
                streamPos = 0;
                bytesLeft = (fileLeft < chunkSize) ? fileLeft : chunkSize;

            } while (true);
        } catch (Exception ignored) {}

        return buf;
    }

    /**
     * Opens the chunk holding res, skips to the entry's offset and returns its size; streamPos
     * keeps that offset so readResource can tell how much of the chunk belongs to the entry.
     */
    public static final int seekEntry(String res) throws Exception {
        // 获取包内文件的序号与大小
        currentIndex = indexOf(res);

        // 获取包内文件所在的块
        currentStream = MutantAlert.game.getClass().getResourceAsStream(
            new StringBuffer("/res").append(
                entryChunks[currentIndex]).toString());
        currentChunk = entryChunks[currentIndex];

        // 跳过块内前部分的文件内容
        if (currentStream != null) {
            // skip may pass over fewer bytes than asked, so this repeats until the offset is
            // reached. Where it passes over none, a read moves one byte on, or ends the loop at
            // the chunk's end.
            for (long left = entryOffsets[currentIndex], skipped; left > 0; left -= skipped) {
                if ((skipped = currentStream.skip(left)) <= 0)
                    skipped = (currentStream.read() < 0) ? left : 1;
            }
            streamPos = entryOffsets[currentIndex];
        }

        return entrySizes[currentIndex];
    }

    public static final void closeStream() throws Exception {
        if (currentStream != null) {
            currentStream.close();
            currentStream = null;
        }

        System.gc();
    }

    /**
     * Bytes 0–1 and 2–3 of imageData are the low halves of width and height, byte 4 is the bit
     * depth, and bytes 5–6 give the palette length. The palette follows, then bytes copied
     * unchanged before IEND, which must already be complete chunks. For example, 100 input bytes
     * with a 48-byte palette give 150 bytes: 33 for the signature and IHDR, 60 for PLTE, 45 copied
     * and 12 for IEND.
     */
    public static final Image buildImage(byte[] imageData) {

        // PNG 文件头与 IHDR 块模板
        byte[] header =
        {
            -119, 80, 78, 71, 13, 10, 26, 10, 0, 0,
            0, 13, 73, 72, 68, 82, 0, 0, 0, 80,
            0, 0, 0, 64, 8, 3, 0, 0, 0
        };

        // IEND 块
        byte[] iend =
        {
            0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126
        };

        // generate png
        byte[] png = new byte[imageData.length - 7 + 57];

        // 复制文件头
        System.arraycopy(header, 0, png, 0, header.length);
        int pos = header.length;

        // 设回IHDR的宽度
        png[18] = imageData[0];
        png[19] = imageData[1];

        // 设回IHDR的高度
        png[22] = imageData[2];
        png[23] = imageData[3];

        // 设置位深度
        png[24] = imageData[4];

        // 设IHDR的CRC
        int crc = crc32(png, 12, 17);
        byte[] crcBytes = intToBytes(crc);
        png[pos++] = crcBytes[0];
        png[pos++] = crcBytes[1];
        png[pos++] = crcBytes[2];
        png[pos++] = crcBytes[3];

        // 复制调色板到PLTE
        png[pos++] = 0;
        png[pos++] = 0;
        png[pos++] = imageData[5];
        png[pos++] = imageData[6];
        png[pos++] = 80;
        png[pos++] = 76;
        png[pos++] = 84;
        png[pos++] = 69;
        // Unsigned big-endian 16-bit value; the masks stop a negative byte from sign-extending, so
        // 0x00 and 0x30 give 48.
        int paletteSize = imageData[5] << 8 & 0xFF00 | imageData[6] & 255;
        System.arraycopy(imageData, 7, png, pos, paletteSize);
        pos += paletteSize;

        // 设PLTE的CRC
        crc = crc32(png, 37, paletteSize + 4);
        crcBytes = intToBytes(crc);
        png[pos++] = crcBytes[0];
        png[pos++] = crcBytes[1];
        png[pos++] = crcBytes[2];
        png[pos++] = crcBytes[3];

        // 复制IDAT
        System.arraycopy(imageData, 7 + paletteSize, png, pos, imageData.length - (7 + paletteSize));

        pos += imageData.length - (7 + paletteSize);

        // Copy IEND chunk.
        System.arraycopy(iend, 0, png, pos, iend.length);

        // Create image from generated PNG data.
        return Image.createImage(png, 0, png.length);

    }
}
