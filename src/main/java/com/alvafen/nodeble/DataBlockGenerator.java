/*
 * Builds and reads encrypted mesh frames as hex strings. On the sending side, generateMessage
 * packs a 13-byte command chosen by the MessageData type. It encrypts that command with AES in OFB
 * mode under a 16-byte key that getPassphraseBytes derives from the network key, then appends 8
 * bytes of an HMAC-SHA256 and a TTL byte. On the receiving side, convertToDataBlock takes a
 * length-prefixed hex frame, rebuilds the same IV layout from its sequence and source bytes, and
 * decrypts the command. getCsrMeshMessage is the sending entry point; for STREAM data it sets the
 * instance counters streamSequenceNumber and streamDataOffset before each generateMessage call, so
 * those frames depend on that order.
 */
package com.alvafen.nodeble;

import android.util.Log;

import com.google.common.collect.Lists;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Instances carry the stream counters between calls, so every frame of one stream has to come from
 * the same instance, in the order getCsrMeshMessage produces them.
 */
public class DataBlockGenerator
{
    private static final String TAG =
            DataBlockGenerator.class.getSimpleName();

    /**
     * Number of value bytes carried by one STREAM frame: generateMessage has exactly eight value
     * slots, and getCsrMeshMessage divides the value count by this to get its number of rounds.
     */
    private static final int STREAM_MAX_DATA_SIZE = 8;

    // placeholder key material
    private static final byte[] MASP_KEY = new byte[] {
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00
    };

    // placeholder key material
    private static final byte[] MASP_AUX = new byte[] {
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00
    };

    /**
     * Two-byte little-endian copy of the stream sequence last written by generateMessage; nothing
     * reads it except the log output.
     */
    private byte[] streamSequence;
    /**
     * Stream position: getCsrMeshMessage resets it to 0 and adds 8 before each later chunk and
     * once more before the closing FLUSH; generateMessage writes it into the stream bytes and adds
     * it to the outer sequence.
     */
    private int streamSequenceNumber = 0;
    /**
     * Index of the first value copied by the next STREAM frame; getCsrMeshMessage sets it to round
     * × 8 and does not reset it afterwards.
     */
    private int streamDataOffset = 0;

    /**
     * Nibble-to-digit table for bytesToHex, indexed 0 to 15, which yields uppercase output.
     */
    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Turns each byte into two uppercase hex digits, high nibble first, so the result is always
     * twice the array length; an empty array gives an empty string.
     */
    public static String bytesToHex(byte[] bytes)
    {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++)
        {
            // Masking stops sign extension: (byte) 0xA7 is -89, but v becomes 167, so v >>> 4 is
            // 10 ('A') and v & 0x0F is 7 ('7').
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Computes HMAC-SHA256 over 8 zero bytes, then the encrypted payload, then hmacIv, keyed with
     * the 16 bytes from getPassphraseBytes. It returns the last 8 of the 32 MAC bytes in reverse
     * order, which is the same truncation generateMessage applies inline.
     */
    public static byte[] generateHMAC(byte[] payloadEncrypted, byte[] hmacIv, String networkKey)
    {
        byte[] padding = new byte[] {
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00
        };

        // The buffer holds the padding, the payload and hmacIv back to back, in that order, so its
        // length is 8 plus both input lengths.
        byte[] final_hmac_message = new byte[padding.length + payloadEncrypted.length + hmacIv.length];

        System.arraycopy(padding, 0, final_hmac_message, 0 ,padding.length);
        System.arraycopy(payloadEncrypted, 0, final_hmac_message, padding.length,payloadEncrypted.length);
        System.arraycopy(hmacIv, 0, final_hmac_message, padding.length + payloadEncrypted.length,hmacIv.length);

        byte[] hmac = hash_hmac(final_hmac_message, getPassphraseBytes(networkKey));

        // last 8 bytes of the HMAC in reverse order
        return new byte[] {
                hmac[hmac.length - 1],
                hmac[hmac.length - 2],
                hmac[hmac.length - 3],
                hmac[hmac.length - 4],
                hmac[hmac.length - 5],
                hmac[hmac.length - 6],
                hmac[hmac.length - 7],
                hmac[hmac.length - 8]
        };
    }

    /**
     * XORs each data byte with the MASP_AUX byte at the same index. Math.min pins the index at the
     * last of the 25 bytes, so for 30 input bytes, positions 24 to 29 all use index 24; the output
     * length always equals the input length.
     */
    private byte[] encryptMASP(byte[] data)
    {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        for(int i = 0; i < data.length; i++)
        {
            byte encrypter = MASP_AUX[Math.min(i, MASP_AUX.length - 1)];
            // write(int) stores only the low 8 bits of the XOR result, so the sign extension of
            // the int promotion has no effect.
            outputStream.write(data[i] ^ encrypter);
        }
        return outputStream.toByteArray();
    }

    /**
     * Reads the string as base 16, one digit at a time, after upper-casing it, so "1a" and "1A"
     * give the same result: 1, then 16 × 1 + 10 = 26.
     */
    public static int getDecimalFromHex(String hex)
    {
        String digits = "0123456789ABCDEF";
        hex = hex.toUpperCase();
        int val = 0;
        for (int i = 0; i < hex.length(); i++)
        {
            char c = hex.charAt(i);
            int d = digits.indexOf(c);
            val = 16*val + d;
        }
        return val;
    }

    /**
     * Takes the frame through getRealByteMessage and keeps everything except the first 9 and the
     * last 9 bytes. Bytes 0 to 8 are the length byte, three further header bytes, the sequence at
     * 4 to 6 and the source at 7 to 8. The last 9 bytes match the 8 MAC bytes plus TTL that
     * generateMessage appends.
     */
    public static byte[] getEncriptedCommand(String messageHex)
    {
        byte[] rawByteMessage = getRealByteMessage(messageHex);
        // The frame needs at least 18 bytes. With a length byte of 30, the frame is 31 bytes and
        // the command is the 13 bytes at indices 9 to 21.
        byte[] encriptedCommand = new byte[rawByteMessage.length - 18];
        for (int i = 9; i < rawByteMessage.length - 9; i++)
        {
            encriptedCommand[i - 9] = rawByteMessage[i];
        }
        return encriptedCommand;
    }

    /**
     * Derives the 16-byte AES and HMAC key: SHA-256 over the UTF-8 bytes of networkKey, a NUL
     * character and "MCP"; then the second half of the 32-byte digest, reversed. Encryption,
     * decryption and both MAC paths all call this, so any change to it breaks interoperability for
     * all of them.
     */
    public static byte[] getPassphraseBytes(String networkKey)
    {
        String token = "MCP";
        String networkKeyWithToken = networkKey + '\0' + token;
        MessageDigest messageDigest = null;
        try
        {
            messageDigest = MessageDigest.getInstance("SHA-256");
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        byte[] sha256Bytes = messageDigest.digest(networkKeyWithToken.getBytes(StandardCharsets.UTF_8));
        // Keeps digest bytes 16 to 31, which gives the 16-byte length of an AES-128 key.
        sha256Bytes = Arrays.copyOfRange(sha256Bytes, 16, sha256Bytes.length);

        // Reverses the 16 bytes in place: eight swaps exchange index i with 15 − i.
        for (int i = 0, j = sha256Bytes.length - 1; i < sha256Bytes.length / 2; i++, j--)
        {
            byte temp = sha256Bytes[i];
            sha256Bytes[i] = sha256Bytes[j];
            sha256Bytes[j] = temp;
        }
        return sha256Bytes;
    }

    /**
     * The first two hex digits give the byte count L that follows them, so the function keeps 2 +
     * 2L characters, which is 1 + L bytes; for example, "03AABBCCDD" becomes 03 AA BB CC, and
     * anything after that is dropped.
     */
    public static byte[] getRealByteMessage(String messageHex)
    {
        int lenConvertido = getDecimalFromHex(messageHex.substring(0,2));
        return hexToBytes(messageHex.substring(0, 2 + (lenConvertido * 2)).toCharArray());
    }

    /**
     * Returns the 32-byte HMAC-SHA256 of message under secret. Any exception is logged and turned
     * into a null result.
     */
    public static byte[] hash_hmac(byte[] message, byte[] secret)
    {
        try
        {
            Mac shaHMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secretKey = new SecretKeySpec(secret, "HmacSHA256");
            shaHMAC.init(secretKey);
            return shaHMAC.doFinal(message);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e(TAG, "HmacSHA256 error:" + e.toString());
            return null;
        }
    }

    /**
     * Decrypts one incoming frame and returns its source address as two bytes, byte 8 then byte 7,
     * followed by the decrypted command, all as hex. The key comes from networkKey and the IV from
     * the frame's own sequence and source bytes.
     */
    public static String convertToDataBlock(String message, String networkKey)
    {
        // Trims to the declared length exactly as getRealByteMessage does, so getEncriptedCommand
        // below sees the same bytes.
        String message_to_decrypt = message.substring(0, 2 + (getDecimalFromHex(message.substring(0,2)) * 2));
        Log.i(TAG, "READ rawMessage ---> " + message_to_decrypt);

        byte[] rawByteMessage = hexToBytes(message_to_decrypt.toCharArray());
        byte message_sequence_0 = rawByteMessage[4];
        byte message_sequence_1 = rawByteMessage[5];
        byte message_sequence_2 = rawByteMessage[6];

        byte[] encriptedCommand = getEncriptedCommand(message_to_decrypt);

        // Same 16-byte IV layout that generateMessage builds: three sequence bytes, a zero, two
        // source bytes, then ten zeros, so the keystream matches the sender's.
        byte[] iv = new byte[] {
                rawByteMessage[4], rawByteMessage[5], rawByteMessage[6], (byte) 0x00,
                rawByteMessage[7], rawByteMessage[8], (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00
        };

        byte[] decrypted_command = new byte[] {};
        try
        {
            // OFB turns AES into a stream cipher, so decryption XORs the same keystream again;
            // with NoPadding, any command length is accepted and the output has the same length.
            Cipher decipher = Cipher.getInstance("AES/OFB/NoPadding");
            decipher.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec(getPassphraseBytes(networkKey),"AES"),
                    new IvParameterSpec(iv));

            // If any step throws, decrypted_command stays empty and the returned string holds only
            // the four source hex digits.
            decrypted_command = decipher.doFinal(encriptedCommand);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e(TAG, "READ decrypted_command error:" + e.toString());
        }

        Log.i(TAG, "READ encriptedCommand ---> " + bytesToHex(encriptedCommand) +
                " sequence: " + message_sequence_0 + message_sequence_1 + message_sequence_2 +
                " iv: " + bytesToHex(iv) + " decrypted_command: " + bytesToHex(decrypted_command)
        );

        return bytesToHex(new byte[] {rawByteMessage[8], rawByteMessage[7]}) + bytesToHex(decrypted_command);
    }

    /**
     * Parses hex pairs into bytes, high digit first; Character.digit accepts either case, so
     * "0aF3" gives 0x0A, 0xF3. With an odd length, the last character is ignored, and any non-hex
     * digit throws IllegalArgumentException.
     */
    public static byte[] hexToBytes(char[] hex)
    {
        int length = hex.length / 2;
        byte[] raw = new byte[length];
        for (int i = 0, j = 0; i < length; i++)
        {
            int high = Character.digit(hex[j++], 16);
            int low = Character.digit(hex[j++], 16);
            if (high == -1 || low == -1)
            {
                throw new IllegalArgumentException();
            }
            int octet = (high << 4) | low;
            raw[i] = (byte) octet;
        }
        return raw;
    }

    /**
     * Builds a 13-byte plaintext command by type; then a 24-bit sequence, a 16-bit source and a
     * 16-byte IV. It encrypts the command with AES/OFB, computes the truncated MAC over zero
     * padding, sequence, source and ciphertext, and returns a 27-byte frame as 54 hex characters.
     * STREAM and FLUSH read the instance counters, which getCsrMeshMessage sets first.
     */
    public String generateMessage(MessageData messageData)
    {
        byte[] decrypted_command = new byte[] {};

        if(MessageData.Type.COMMAND.equals(messageData.getType()))
        {
            // The target goes out high byte first ([1] then [0]). This layout needs target and
            // group of at least 2 bytes and values of at least 5.
            decrypted_command = new byte[] {
                    messageData.getTarget()[1], // TARGET
                    messageData.getTarget()[0],
                    (byte) 0x73, // DATA CONTROL
                    messageData.getVerb(), // FLAGS
                    messageData.getNoun(),
                    messageData.getGroup()[0],
                    messageData.getGroup()[1],
                    messageData.getID(),
                    messageData.getValues()[0],
                    messageData.getValues()[1],
                    messageData.getValues()[2],
                    messageData.getValues()[3],
                    messageData.getValues()[4]
            };
        }
        else if(MessageData.Type.UNCLAIM.equals(messageData.getType()))
        {
            Log.i(TAG, "generateMessage: UNCLAIM");
            // Control opcode frame with only the target set; every argument byte is zero.
            decrypted_command = new byte[] {
                    messageData.getTarget()[1], // TARGET
                    messageData.getTarget()[0],
                    (byte) 0x04, // CONTROL opcode
                    (byte) 0x00, // CONTROL op args
                    (byte) 0x00,
                    (byte) 0x00,
                    (byte) 0x00,
                    (byte) 0x00,
                    (byte) 0x00,
                    (byte) 0x00,
                    (byte) 0x00,
                    (byte) 0x00,
                    (byte) 0x00
            };
        }
        else if(MessageData.Type.STREAM.equals(messageData.getType()))
        {
            // Stream sequence as little-endian 16 bits: a counter of 264 (0x0108) becomes 08 01.
            byte[] stream_sequence_parsed = new byte[] {
                    (byte) this.streamSequenceNumber,
                    (byte) (this.streamSequenceNumber >> 8)
            };

            this.streamSequence = stream_sequence_parsed;

            byte stream_sequence_0 = this.streamSequence[0];
            byte stream_sequence_1 = this.streamSequence[1];


            // Copies eight values starting at streamDataOffset and zero-fills past the end: with
            // 10 values and offset 8, the slots are values[8], values[9], then six zeros.
            decrypted_command = new byte[] {
                    messageData.getTarget()[1], // TARGET
                    messageData.getTarget()[0],
                    (byte)0x71, // DATA STREAM CONTROL
                    stream_sequence_0,
                    stream_sequence_1,
                    (this.streamDataOffset + 0 < messageData.getValues().length ? messageData.getValues()[this.streamDataOffset + 0] : (byte) 0x00),
                    (this.streamDataOffset + 1 < messageData.getValues().length ? messageData.getValues()[this.streamDataOffset + 1] : (byte) 0x00),
                    (this.streamDataOffset + 2 < messageData.getValues().length ? messageData.getValues()[this.streamDataOffset + 2] : (byte) 0x00),
                    (this.streamDataOffset + 3 < messageData.getValues().length ? messageData.getValues()[this.streamDataOffset + 3] : (byte) 0x00),
                    (this.streamDataOffset + 4 < messageData.getValues().length ? messageData.getValues()[this.streamDataOffset + 4] : (byte) 0x00),
                    (this.streamDataOffset + 5 < messageData.getValues().length ? messageData.getValues()[this.streamDataOffset + 5] : (byte) 0x00),
                    (this.streamDataOffset + 6 < messageData.getValues().length ? messageData.getValues()[this.streamDataOffset + 6] : (byte) 0x00),
                    (this.streamDataOffset + 7 < messageData.getValues().length ? messageData.getValues()[this.streamDataOffset + 7] : (byte) 0x00)
            };
        }
        else if(MessageData.Type.FLUSH.equals(messageData.getType()))
        {
            // Opens or closes a stream; it carries only the current stream counter and no data.
            byte[] stream_sequence_parsed = new byte[] {
                    (byte) this.streamSequenceNumber,
                    (byte) (this.streamSequenceNumber >> 8)
            };

            this.streamSequence = stream_sequence_parsed;

            byte stream_sequence_0 = this.streamSequence[0];
            byte stream_sequence_1 = this.streamSequence[1];

            decrypted_command = new byte[] {
                    messageData.getTarget()[1], // TARGET
                    messageData.getTarget()[0],
                    (byte)0x70, // DATA FLUSH CONTROL
                    stream_sequence_0,
                    stream_sequence_1,
                    (byte)0x00,
                    (byte)0x00,
                    (byte)0x00,
                    (byte)0x00,
                    (byte)0x00,
                    (byte)0x00,
                    (byte)0x00,
                    (byte)0x00
            };
        }
        else
        {
            // Any type not matched above, STREAM_RECEIVED among them, becomes a stream
            // acknowledgement that echoes the stream sequence from messageData rather than the
            // instance counter.
            byte[] stream_sequence_parsed = new byte[] {
                    (byte) messageData.getStreamSequence(),
                    (byte)(messageData.getStreamSequence() >> 8)
            };

            this.streamSequence = stream_sequence_parsed;

            byte stream_sequence_0 = this.streamSequence[0];
            byte stream_sequence_1 = this.streamSequence[1];

            decrypted_command = new byte[] {
                    messageData.getTarget()[1], // TARGET
                    messageData.getTarget()[0],
                    (byte)0x72, // DATA STREAM ACK CONTROL
                    stream_sequence_0,
                    stream_sequence_1,
                    (byte)0x00,
                    (byte)0x00,
                    (byte)0x00,
                    (byte)0x00,
                    (byte)0x00,
                    (byte)0x00,
                    (byte)0x00,
                    (byte)0x00
            };
        }

        // Outer sequence as 24-bit little-endian; bits above 23 are dropped.
        byte[] sequence_parsed = new byte[] {
                (byte) messageData.getSequence(),
                (byte)(messageData.getSequence() >> 8),
                (byte)(messageData.getSequence() >> 16)
        };


        byte sequence_0 = sequence_parsed[0];
        byte sequence_1 = sequence_parsed[1];
        byte sequence_2 = sequence_parsed[2];

        // IF MESSAGE IS STREAM INCREMENT THE sequence_parsed
        if(MessageData.Type.STREAM.equals(messageData.getType()))
        {
            // For STREAM, the counter is added before splitting (+ binds tighter than >>):
            // sequence 0x0100FF plus 8 is 0x010107, giving 07 01 01.
            sequence_parsed = new byte[] {
                    (byte)(int) (messageData.getSequence() + this.streamSequenceNumber),
                    (byte)(int) (messageData.getSequence() + this.streamSequenceNumber >> 8),
                    (byte)(int) (messageData.getSequence() + this.streamSequenceNumber >> 16)
            };

            sequence_0 = sequence_parsed[0];
            sequence_1 = sequence_parsed[1];
            sequence_2 = sequence_parsed[2];
        }
        else if(MessageData.Type.FLUSH.equals(messageData.getType()))
        {
            // For FLUSH, the sequence is doubled before the counter is added: sequence 5 with
            // counter 16 gives 26, so 1A 00 00.
            sequence_parsed = new byte[] {
                    (byte)(int) (2 * messageData.getSequence() + this.streamSequenceNumber),
                    (byte)(int) (2 * messageData.getSequence() + this.streamSequenceNumber >> 8),
                    (byte)(int) (2 * messageData.getSequence() + this.streamSequenceNumber >> 16)
            };

            sequence_0 = sequence_parsed[0];
            sequence_1 = sequence_parsed[1];
            sequence_2 = sequence_parsed[2];
        }

        // Source address as 16-bit little-endian, placed after the sequence in the IV, the MAC
        // input and the frame.
        byte[] source_parsed = new byte[] {
                (byte)messageData.getSource(),
                (byte)(messageData.getSource() >> 8)
        };

        byte source_1 = source_parsed[0];
        byte source_2 = source_parsed[1];

        // Sixteen bytes, the AES block size required by IvParameterSpec for this cipher; the
        // layout must stay in step with convertToDataBlock.
        byte[] iv = new byte[] {
                sequence_0,
                sequence_1,
                sequence_2,
                (byte) 0x00,
                source_1,
                source_2,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00
        };

        byte[] encrypted_command = new byte[] {};
        try
        {
            // The key is derived from the network key each call; OFB with NoPadding returns
            // exactly 13 bytes for the 13-byte command.
            Cipher cipher = Cipher.getInstance("AES/OFB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(getPassphraseBytes(messageData.getNetworkKey()), "AES"),
                    new IvParameterSpec(iv));

            encrypted_command = cipher.doFinal(decrypted_command);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e(TAG, "WRITE encrypted_command error:" + e.toString());
        }

        if(MessageData.Type.STREAM.equals(messageData.getType()) || MessageData.Type.FLUSH.equals(messageData.getType()))
        {
            Log.i(TAG, "WRITE stream ---> " + bytesToHex(decrypted_command) +
                    " stream seq: " + bytesToHex(this.streamSequence) +
                    " sequence: " + bytesToHex(sequence_parsed) +
                    " source: " + bytesToHex(source_parsed) +
                    " encrypted_command: " + bytesToHex(encrypted_command) + " " + messageData.getType()
            );
        }
        else
        {
            Log.i(TAG, "WRITE command ---> " + bytesToHex(decrypted_command) +
                    " sequence: " + bytesToHex(sequence_parsed) +
                    " source: " + bytesToHex(source_parsed) +
                    " iv: " + bytesToHex(iv) + " encrypted_command: " +
                    bytesToHex(encrypted_command) + " " + messageData.getType()
            );
        }

        byte[] payloadEncrypted;

        // IF IT IS A COMMAND MESSAGE JUST SEND
        if(MessageData.Type.COMMAND.equals(messageData.getType())
                || MessageData.Type.STREAM.equals(messageData.getType())
                || MessageData.Type.FLUSH.equals(messageData.getType())
                || MessageData.Type.STREAM_RECEIVED.equals(messageData.getType()))
        {
            // MAC input of 26 bytes: eight zeros, sequence, source, then all 13 ciphertext bytes.
            payloadEncrypted = new byte[] {
                    (byte)0x00,
                    (byte)0x00,
                    (byte)0x00,
                    (byte)0x00,
                    (byte)0x00,
                    (byte)0x00,
                    (byte)0x00,
                    (byte)0x00,
                    sequence_0,
                    sequence_1,
                    sequence_2,
                    source_1,
                    source_2,
                    encrypted_command[0],
                    encrypted_command[1],
                    encrypted_command[2],
                    encrypted_command[3],
                    encrypted_command[4],
                    encrypted_command[5],
                    encrypted_command[6],
                    encrypted_command[7],
                    encrypted_command[8],
                    encrypted_command[9],
                    encrypted_command[10],
                    encrypted_command[11],
                    encrypted_command[12]
            };
        }
        else
        {
            // Other types, such as UNCLAIM, include only the first three ciphertext bytes in the
            // MAC input; the remaining ten positions are zero.
            payloadEncrypted = new byte[] {
                    (byte)0x00,
                    (byte)0x00,
                    (byte)0x00,
                    (byte)0x00,
                    (byte)0x00,
                    (byte)0x00,
                    (byte)0x00,
                    (byte)0x00,
                    sequence_0,
                    sequence_1,
                    sequence_2,
                    source_1,
                    source_2,
                    encrypted_command[0],
                    encrypted_command[1],
                    encrypted_command[2],
                    (byte)0x00,
                    (byte)0x00,
                    (byte)0x00,
                    (byte)0x00,
                    (byte)0x00,
                    (byte)0x00,
                    (byte)0x00,
                    (byte)0x00,
                    (byte)0x00,
                    (byte)0x00
            };
        }

        // The MAC uses the same derived key as the cipher; the last 8 of its 32 bytes are kept in
        // reverse order.
        byte[] hmac = hash_hmac(payloadEncrypted, getPassphraseBytes(messageData.getNetworkKey()));
        byte[] hmac_final = new byte[] {
                hmac[hmac.length - 1],
                hmac[hmac.length - 2],
                hmac[hmac.length - 3],
                hmac[hmac.length - 4],
                hmac[hmac.length - 5],
                hmac[hmac.length - 6],
                hmac[hmac.length - 7],
                hmac[hmac.length - 8]
        };

        byte[] final_message = new byte[] {};
        // The cast keeps the low 8 bits of the TTL.
        byte source_ttl = (byte)messageData.getTtl();

        // IF IT IS A COMMAND MESSAGE JUST SEND
        if(MessageData.Type.COMMAND.equals(messageData.getType())
                || MessageData.Type.STREAM.equals(messageData.getType())
                || MessageData.Type.FLUSH.equals(messageData.getType())
                || MessageData.Type.STREAM_RECEIVED.equals(messageData.getType()))
        {
            // Frame layout: sequence (3), source (2), ciphertext (13), MAC (8), TTL (1), for 27
            // bytes in total.
            final_message = new byte[] {
                    sequence_0,
                    sequence_1,
                    sequence_2,
                    source_1,
                    source_2,
                    encrypted_command[0],
                    encrypted_command[1],
                    encrypted_command[2],
                    encrypted_command[3],
                    encrypted_command[4],
                    encrypted_command[5],
                    encrypted_command[6],
                    encrypted_command[7],
                    encrypted_command[8],
                    encrypted_command[9],
                    encrypted_command[10],
                    encrypted_command[11],
                    encrypted_command[12],
                    hmac_final[0],
                    hmac_final[1],
                    hmac_final[2],
                    hmac_final[3],
                    hmac_final[4],
                    hmac_final[5],
                    hmac_final[6],
                    hmac_final[7],
                    source_ttl
            };
        }
        else
        {
            // Same 27-byte layout, but only three ciphertext bytes are sent and the rest are
            // zeros, matching the shortened MAC input above.
            final_message = new byte[] {
                    sequence_0,
                    sequence_1,
                    sequence_2,
                    source_1,
                    source_2,
                    encrypted_command[0],
                    encrypted_command[1],
                    encrypted_command[2],
                    (byte) 0x00,
                    (byte) 0x00,
                    (byte) 0x00,
                    (byte) 0x00,
                    (byte) 0x00,
                    (byte) 0x00,
                    (byte) 0x00,
                    (byte) 0x00,
                    (byte) 0x00,
                    (byte) 0x00,
                    hmac_final[0],
                    hmac_final[1],
                    hmac_final[2],
                    hmac_final[3],
                    hmac_final[4],
                    hmac_final[5],
                    hmac_final[6],
                    hmac_final[7],
                    source_ttl
            };
        }

        // 27 bytes become 54 uppercase hex characters.
        return bytesToHex(final_message);
    }

    /**
     * Returns the frames for one message in sending order. Non-STREAM types yield a single frame.
     * STREAM data is sent as a FLUSH, then one STREAM frame per 8-byte chunk, then a closing
     * FLUSH. The type of messageData is switched during the call and is left as STREAM at the end.
     */
    public List<String> getCsrMeshMessage(MessageData messageData)
    {
        List<String> messages = Lists.newArrayList();

        if(MessageData.Type.STREAM.equals(messageData.getType()))
        {
            // Each stream restarts the counter, so the opening FLUSH carries stream sequence 0 and
            // outer sequence 2 × sequence.
            this.streamSequenceNumber = 0;
            messageData.setType(MessageData.Type.FLUSH);
            messages.add(generateMessage(messageData));
            // Rounds up: 20 values give ceil(2.5) = 3 chunks at offsets 0, 8 and 16, with counters
            // 0, 8 and 16; zero values give no STREAM frames, just two FLUSH frames.
            int streamRounds = (int) Math.round(Math.ceil(messageData.getValues().length / (double) STREAM_MAX_DATA_SIZE));
            messageData.setType(MessageData.Type.STREAM);
            for(int du = 0; du < streamRounds; du++)
            {
                this.streamDataOffset = du * STREAM_MAX_DATA_SIZE;

                // The first chunk keeps counter 0; each later chunk adds 8 first, so the counter
                // moves in step with the data offset.
                if(du == 0)
                {
                    messages.add(generateMessage(messageData));
                }
                else
                {
                    this.streamSequenceNumber += 8;
                    messages.add(generateMessage(messageData));
                }
            }

            // The closing FLUSH uses the next counter value: 24 after three chunks, so its outer
            // sequence is 2 × sequence + 24.
            this.streamSequenceNumber += 8;
            messageData.setType(MessageData.Type.FLUSH);
            messages.add(generateMessage(messageData));
            // The type is restored so the caller's object is left as STREAM.
            messageData.setType(MessageData.Type.STREAM);
        }
        else
        {
            // Single frame; a FLUSH passed in directly uses whatever counter value the last stream
            // left.
            messages.add(generateMessage(messageData));
        }

        return messages;
    }
}
