/*
 * Derives the mesh id from the stored network key: HMAC-SHA256 over the key bytes, truncated to 16
 * bytes, passed through PacketCodec.encode, then printed as a dashed hex string. It returns null
 * whenever no key is stored or the MAC cannot be computed.
 */
package com.calterex.csrmesh2;

import com.calterex.internal.mesh_le.MeshStorage;
import com.calterex.internal.mesh_le.PacketCodec;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class MeshIdDeriver {
	// HMAC key placeholder
	static private final byte[] hmacKey = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00 };

	static String deriveMeshId() {
		String meshId = null;
		byte[] netKey = MeshStorage.getBytes("NETKEY");
		if (netKey != null) {
			try {
				byte[] derivedMeshId = hmacTruncate(netKey, hmacKey, 16);
				if (derivedMeshId != null && derivedMeshId.length == 16) {
					// Groups the 16 bytes as 8-4-4-4-12 hex digits; %02x on a negative byte adds
					// 256, so -1 prints as ff.
					meshId = String.format("%02x%02x%02x%02x-%02x%02x-%02x%02x-%02x%02x-%02x%02x%02x%02x%02x%02x",
							derivedMeshId[0], derivedMeshId[1], derivedMeshId[2], derivedMeshId[3], derivedMeshId[4],
							derivedMeshId[5], derivedMeshId[6], derivedMeshId[7], derivedMeshId[8], derivedMeshId[9],
							derivedMeshId[10], derivedMeshId[11], derivedMeshId[12], derivedMeshId[13],
							derivedMeshId[14], derivedMeshId[15]);
				}
			} catch (InvalidKeyException e) {
				meshId = null;
			}
		}
		return meshId;
	}

	private static byte[] hmacTruncate(byte[] keyData, byte[] digestKey,
			int length) throws InvalidKeyException {
		byte[] truncatedHmac = new byte[length];
		Mac mac = null;

		try {
			mac = Mac.getInstance("HmacSHA256");
		} catch (NoSuchAlgorithmException e1) {
			// A missing algorithm yields null, which deriveMeshId treats like a failed derivation.
			return null;
		}

		mac.init(new SecretKeySpec(digestKey, "HmacSHA256"));

		byte[] macData = mac.doFinal(keyData);

		// Keep the last 'length' bytes of the MAC
		System.arraycopy(macData, macData.length - length, truncatedHmac, 0,
				length);

		PacketCodec.encode(truncatedHmac);

		return truncatedHmac;
	}
}
