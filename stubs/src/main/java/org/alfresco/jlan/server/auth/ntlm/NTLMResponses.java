// Small replacement of JLAN's NTLM messages, written from this module's calls and the NTLM message format.
package org.alfresco.jlan.server.auth.ntlm;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.MD4Digest;

/** The NTLM hash and the NTLMv1, NTLM2 session and NTLMv2 responses computed from it. */
public class NTLMResponses {

    public static byte[] md4(String password) {
        byte[] data = password.getBytes(StandardCharsets.UTF_16LE);
        MD4Digest digest = new MD4Digest();
        digest.update(data, 0, data.length);
        byte[] out = new byte[16];
        digest.doFinal(out, 0);
        return out;
    }

    /** Three DES encryptions of the challenge under the hash padded to 21 bytes. */
    public static byte[] v1Response(byte[] md4, byte[] challenge) {
        try {
            byte[] key = Arrays.copyOf(md4, 21);
            byte[] result = new byte[24];
            for (int i = 0; i < 3; i++) {
                Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
                des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(desKey(key, i * 7), "DES"));
                System.arraycopy(des.doFinal(challenge, 0, 8), 0, result, i * 8, 8);
            }
            return result;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] ntlm2SessionResponse(byte[] md4, byte[] serverChallenge, byte[] clientChallenge) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(serverChallenge);
            md5.update(clientChallenge, 0, 8);
            return v1Response(md4, Arrays.copyOf(md5.digest(), 8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The NTProofStr followed by the client's blob. */
    public static byte[] v2Response(byte[] md4, String user, String domain, byte[] serverChallenge, byte[] blob) {
        byte[] v2Hash = hmacMd5(md4, (user.toUpperCase() + (domain == null ? "" : domain)).getBytes(StandardCharsets.UTF_16LE));
        byte[] data = Arrays.copyOf(serverChallenge, 8 + blob.length);
        System.arraycopy(blob, 0, data, 8, blob.length);
        byte[] proof = hmacMd5(v2Hash, data);
        byte[] result = Arrays.copyOf(proof, 16 + blob.length);
        System.arraycopy(blob, 0, result, 16, blob.length);
        return result;
    }

    /** Whether a Type 3 message answers the challenge for the given hash, in any of the three forms. */
    public static boolean isValid(Type3NTLMMessage type3, byte[] challenge, byte[] md4) {
        byte[] nt = type3.getNTLMHash();
        if (nt == null || challenge == null) {
            return false;
        }
        if (nt.length > 24) {
            byte[] blob = Arrays.copyOfRange(nt, 16, nt.length);
            return Arrays.equals(v2Response(md4, type3.getUserName(), type3.getDomain(), challenge, blob), nt);
        }
        byte[] lm = type3.getLMHash();
        return Arrays.equals(v1Response(md4, challenge), nt)
                || (lm != null && lm.length == 24 && Arrays.equals(ntlm2SessionResponse(md4, challenge, lm), nt));
    }

    private static byte[] hmacMd5(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(key, "HmacMD5"));
            return mac.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Spreads 7 key bytes over 8 DES key bytes. */
    private static byte[] desKey(byte[] k, int off) {
        byte[] key = new byte[8];
        key[0] = k[off];
        for (int i = 1; i < 7; i++) {
            key[i] = (byte) ((k[off + i - 1] << (8 - i)) | ((k[off + i] & 0xff) >>> i));
        }
        key[7] = (byte) (k[off + 6] << 1);
        return key;
    }
}
