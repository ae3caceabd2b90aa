/*
 * Encrypts and decrypts byte arrays with the SM4 block cipher from BouncyCastle in CBC and ECB
 * modes, using two framings. The grouped methods cut plaintext into chunks of at most 65535 bytes.
 * Each chunk is framed as a 2-byte little-endian length, the data, a 0x80 marker, and zeros up to
 * a 16-byte boundary. The blocks of each chunk go through the engine, and after decryption
 * parsePlainText strips the framing. The NoGroup ECB pair instead pads with a repeated count byte
 * and strips it again with unPadPlainText. Every encrypt or decrypt method builds and initialises
 * its own engine, so calls share no state.
 */
package com.norrira.identification.gm;

import java.io.ByteArrayOutputStream;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

public class SM4Utils {
	/**
	 * Reads two bytes at off as an unsigned little-endian value in 0..65535, low byte first; for
	 * example {0x0A, 0x00} gives 10. parsePlainText uses it to read each group's length prefix.
	 */
	public static int littleEndianToShort(byte[] src, int off) {
		return (src[off] & 0xFF) 
                | ((src[off + 1] & 0xFF) << 8); 
	}
	
	/**
	 * Writes the low 16 bits of value at off and off+1, low byte first, so 10 becomes {0x0A,
	 * 0x00}; higher bits are dropped, which is why groups are capped at 65535 bytes.
	 */
	public static void shortToLittleEndian(int value, byte[] dest, int off) {
		dest[off] = (byte) value;
		dest[off + 1] = (byte) (value >>> 8);
	}

	/**
	 * 将明文按SM4分组规则进行分组.
	 * 
	 * @param plaintext
	 *            明文
	 * @return 分组数组，包括最后一组；数组中每个元素代表一个分组。
	 */
	private static byte[][] groupingPlainText(byte[] plaintext) {
		//最大65535
		int maxDataLengthPerGroup = 65535;
		// 至少一组：空明文编码为长度 0 的一组
		int groupNumber = Math.max(1, (int) Math.ceil(((double)plaintext.length) / ((double)maxDataLengthPerGroup)));
		// The Math.max above keeps at least one group, so empty plaintext still encodes as a
		// zero-length group; 70000 bytes give ceil(70000/65535) = 2 groups.
		byte[][] dataGroups = new byte[groupNumber][];
		
		int origDataLen = plaintext.length;
		int curDataLen 	= 0;
		int j 			= 0;
		do {
			// Every group but the last takes a full 65535 bytes and the remainder goes into the
			// last, so j * 65535 in the copy below is the source offset of group j.
			if(origDataLen > maxDataLengthPerGroup) {
				curDataLen = maxDataLengthPerGroup;
			}
			else {
				curDataLen = origDataLen;
			}

			int paddingLen = 0;
			// Three framing bytes (2 for the length, 1 for the marker) plus the data are rounded
			// up to a multiple of 16, the SM4 block size. 10 data bytes give 13, padding 3 and a
			// 16-byte group; 65535 bytes give 65538, padding 14 and a 65552-byte group. Bytes
			// after the marker stay zero from array allocation.
			if (0 != (3 + curDataLen) % 16) {
				paddingLen = 16 - (3 + curDataLen) % 16;
			}
			
			dataGroups[j] = new byte[3 + curDataLen + paddingLen];

			origDataLen -= curDataLen;
			
			//数组中前2字节放数据长度（小端）
			shortToLittleEndian(curDataLen, dataGroups[j], 0);
			System.arraycopy(plaintext, j * maxDataLengthPerGroup, dataGroups[j], 2, curDataLen);

			// The marker sits directly after the data; parsePlainText skips exactly one byte here
			// and then aligns to the next 16-byte boundary.
			dataGroups[j][2 + curDataLen] = (byte) 0x80;

			j ++;
		}while(origDataLen > 0);
	        	        
		return dataGroups;
	}

	/**
	 * SM4的CBC模式使用未加密的IV（只限于此，请注意）.
	 * 
	 * @param sm4Engine
	 * @param iv
	 * @param origDataGroup
	 * @param output
	 * @throws Exception
	 */
	private static void groupEncryptCBC(SM4Engine sm4Engine, byte[] iv, byte[] origDataGroup, byte[] output) throws Exception {
		// Only a 16-byte IV is accepted; encryptDataCBC always passes its own 16-byte copy.
		if (iv == null || iv.length != 16) {
			throw new IllegalArgumentException("iv error!");
		}
		
		// 数据的分组数量
		int blockSize 	= sm4Engine.getBlockSize();
		// groupingPlainText makes every group length a multiple of 16, so this division leaves no
		// tail.
		int blocksNumber = origDataGroup.length / blockSize;

		byte[] tmpIn  = new byte[blockSize];
		byte[] tmpOut = new byte[blockSize];
		byte[] tmpIv  = new byte[blockSize];
		
		int off = 0;
        // Chaining happens on a copy, so the caller's iv array is not changed; each cipher block
        // then becomes the IV for the next block.
        System.arraycopy(iv, 0, tmpIv, 0, blockSize);
		for (int i = 0; i < blocksNumber; i++) {
			off = i * blockSize;
			
			System.arraycopy(origDataGroup, off, tmpIn, 0, blockSize);
			blockProcessCBC(sm4Engine, true, tmpIv, tmpIn, tmpOut);
			
			System.arraycopy(tmpOut, 0, tmpIv, 0, blockSize);
			System.arraycopy(tmpOut, 0, output, off, blockSize);
		}
	}

	/**
	 * SM4的CBC模式使用未加密的IV（只限于此，请注意）.
	 * 
	 * @param sm4Engine	
	 * @param enc
	 * @param iv
	 * @param origDataGroup
	 * @param output
	 * @throws Exception
	 */
	private static void blockProcessCBC(SM4Engine sm4Engine, boolean enc, byte[] iv, byte[] origDataGroup, byte[] output) throws Exception {
		if ((null == iv) || (iv.length != 16)) {
			throw new IllegalArgumentException("iv error!");
		}

		byte[] block = new byte[16];
		// Encryption XORs the plaintext with the previous cipher block before the engine call;
		// decryption runs the engine first and XORs afterwards. The direction given to init must
		// match enc.
		if (enc) {
			for (int i = 0; i < 16; i++) {
				block[i] = (byte) (origDataGroup[i] ^ iv[i]);
			}
			sm4Engine.processBlock(block, 0, output, 0);
		}else {
			// 先解密
			sm4Engine.processBlock(origDataGroup, 0, block, 0);
			// 再异或
			for (int i = 0; i < 16; i++) {
				output[i] = (byte) (block[i] ^ iv[i]);
			}
		}
	}
	
	/**
	 * SM4的CBC模式加密.
	 * 
	 * @param plaintext
	 * @param key
	 * @param iv
	 * @return 加密数据
	 * @throws Exception
	 */
	public static byte[] encryptDataCBC(byte[] plaintext, byte[] key, byte[] iv) throws Exception {
		SM4Engine sm4Engine = new SM4Engine();		
		KeyParameter keyParam = new KeyParameter(key);

		sm4Engine.init(true, keyParam);
		
		// 将明文按SM4分组规则进行分组
		byte[][] dataGroups = groupingPlainText(plaintext);
		
		int blockSize = sm4Engine.getBlockSize();
		int dataGroupsNumber = dataGroups.length;
        
		// 密文输出
		ByteArrayOutputStream bous = new ByteArrayOutputStream();
		
		byte[] tmpIv = new byte[blockSize];
		// Only the first 16 bytes of iv are used; a shorter array makes arraycopy throw
		// IndexOutOfBoundsException.
		System.arraycopy(iv, 0, tmpIv, 0, blockSize);
		
		for (int i = 0; i < dataGroupsNumber; i++) {
			byte[] tmpDataGroup = new byte[dataGroups[i].length];
			groupEncryptCBC(sm4Engine, tmpIv, dataGroups[i], tmpDataGroup);
			// Carrying each group's last cipher block into the next group makes the concatenated
			// output the same as one continuous CBC pass over all groups, which decryptDataCBC
			// undoes in a single loop.
			System.arraycopy(tmpDataGroup, tmpDataGroup.length - blockSize, tmpIv, 0, blockSize);
			bous.write(tmpDataGroup, 0, tmpDataGroup.length);
		}
		
		byte[] output = bous.toByteArray(); 
		bous.close();

		return output;
	}
	
	/**
	 * Each 16-byte block is processed on its own in whatever direction the engine was initialised
	 * for, so the same helper serves both encryption and decryption.
	 */
	private static void blockProcessECB(SM4Engine sm4Engine, byte[] origData, byte[] output) throws Exception {
		sm4Engine.processBlock(origData, 0, output, 0);
	}
	
	/**
	 * SM4的ECB模式分组加密.
	 * 
	 * @param sm4Engine
	 * @param origDataGroup
	 * @param output
	 * @throws Exception
	 */
	private static void groupEncryptECB(SM4Engine sm4Engine, byte[] origDataGroup, byte[] output) throws Exception {
		// 数据的分组数量
		int blockSize 	= sm4Engine.getBlockSize();
		int blocksNumber= origDataGroup.length / blockSize;

		byte[] tmpIn  = new byte[blockSize];
		byte[] tmpOut = new byte[blockSize];
		
		int off = 0;
		for (int i = 0; i < blocksNumber; i++) {
			off = i * blockSize;
			
			System.arraycopy(origDataGroup, off, tmpIn, 0, blockSize);
			blockProcessECB(sm4Engine, tmpIn, tmpOut);
			
			System.arraycopy(tmpOut, 0, output, off, blockSize);
		}
	}

	/**
	 * SM4的ECB模式加密.
	 * 
	 * @param plaintext
	 * @param key
	 * @return 加密数据
	 * @throws Exception
	 */
	public static byte[] encryptDataECB(byte[] plaintext, byte[] key) throws Exception {
		SM4Engine sm4Engine = new SM4Engine();
		KeyParameter keyParam = new KeyParameter(key);
		
		sm4Engine.init(true, keyParam);
		
		// 将明文按SM4分组规则进行分组
		byte[][] dataGroups = groupingPlainText(plaintext);
		
		int dataGroupsNumber = dataGroups.length;
		
		// 密文输出
		ByteArrayOutputStream bous = new ByteArrayOutputStream();
		
		// Each group is encrypted independently and appended in order, so equal 16-byte plaintext
		// blocks give equal cipher blocks.
		for (int i = 0; i < dataGroupsNumber; i++) {
			byte[] tmpDataGroup = new byte[dataGroups[i].length];
			groupEncryptECB(sm4Engine, dataGroups[i], tmpDataGroup);
			bous.write(tmpDataGroup, 0, tmpDataGroup.length);
		}
		
		byte[] output = bous.toByteArray(); 
		bous.close();

		return output;
	}

	/**
	 * SM4的CBC模式解密.
	 * 
	 * @param origData
	 * @param key
	 * @param iv
	 * @return 解密数据
	 * @throws Exception
	 */
	public static byte[] decryptDataCBC(byte[] origData, byte[] key, byte[] iv) throws Exception {
		SM4Engine sm4Engine = new SM4Engine();		
		KeyParameter keyParam = new KeyParameter(key);
		
		sm4Engine.init(false, keyParam);
	
		// Trailing bytes beyond a multiple of 16 are ignored by the integer division below; output
		// of encryptDataCBC is always a whole number of blocks.
		int blockSize	 = sm4Engine.getBlockSize();
		// 密文数据的分组数量
		int blocksNumber = origData.length / blockSize;
		
		byte[] block   = new byte[blockSize];
		byte[] output  = new byte[blockSize];
		byte[] tmpIv   = new byte[blockSize];
		
		// 将原始IV复制给临时IV，每块处理完成后更新为该块密文
		System.arraycopy(iv, 0, tmpIv, 0, blockSize);
		
		// 明文输出
		ByteArrayOutputStream bous = new ByteArrayOutputStream();		
		for (int i = 0; i < blocksNumber; i++) {
			System.arraycopy(origData, i * blockSize, block, 0, blockSize);
			// tmpIv must still hold the previous cipher block (or the IV for block 0) during this
			// call; only afterwards is it overwritten with the current cipher block.
			blockProcessCBC(sm4Engine, false, tmpIv, block, output);
			// 更新临时的IV
			System.arraycopy(block, 0, tmpIv, 0, blockSize);
			bous.write(output, 0, blockSize);	
		}

		byte[] origDataWithPading = bous.toByteArray(); 
		bous.close();

		// 数据去填充
		return parsePlainText(origDataWithPading);
	}

	/**
	 * Undoes groupingPlainText's framing. For each group it reads the length prefix, copies that
	 * many bytes, skips the marker and jumps to the next 16-byte boundary. Trace for one 10-byte
	 * group: the length is at 0..1 and the data at 2..11, so i becomes 12, then 13, then 16, which
	 * ends the loop. Padding content is never checked, so a wrong key gives a garbage length that
	 * can make the write throw IndexOutOfBoundsException.
	 */
	private static byte[] parsePlainText(byte[] origDataWithPading) throws Exception {
		//输出
		ByteArrayOutputStream bous = new ByteArrayOutputStream();
		
		int tmpDataLen = 0;
		for (int i = 0; i < origDataWithPading.length;) {
			
			if(0 == tmpDataLen) {
				// 先读取数据体长度，小端格式
				tmpDataLen = SM4Utils.littleEndianToShort(origDataWithPading, i);
				i += 2;				
			}

			bous.write(origDataWithPading, i, tmpDataLen);	
			i += tmpDataLen;
			tmpDataLen = 0;
			
			// 去掉填充标识字符
			i++;

			// 未对齐到分组边界时，跳过剩余的填充字符
			if(0 != i % 16){
				// Groups always start on 16-byte boundaries, so aligning here lands on the next
				// length prefix; an empty group (length 0, marker at 2) also aligns to 16.
				i += 16 - i % 16;
			}
		}

		byte[] origPlainText = bous.toByteArray(); 
		bous.close();
		
		return origPlainText;
	}
	
	/**
	 * SM4的ECB模式解密.
	 * 
	 * @param origData
	 * @param key
	 * @return 解密数据
	 * @throws Exception
	 */
	public static byte[] decryptDataECB(byte[] origData, byte[] key) throws Exception {
		SM4Engine sm4Engine =new SM4Engine();
		KeyParameter keyParam = new KeyParameter(key);
		
		sm4Engine.init(false, keyParam);
	
		int blockSize	 = sm4Engine.getBlockSize();
		// 密文数据的分组数量
		int blocksNumber = origData.length / blockSize;
		
		byte[] block   = new byte[blockSize];
		byte[] output  = new byte[blockSize];

		// 明文输出
		ByteArrayOutputStream bous = new ByteArrayOutputStream();		
		for (int i = 0; i < blocksNumber; i++) {
			System.arraycopy(origData, i * blockSize, block, 0, blockSize);
			blockProcessECB(sm4Engine, block, output);
			bous.write(output, 0, blockSize);	
		}

		byte[] origDataWithPading = bous.toByteArray(); 
		bous.close();

		// 数据去填充
		return parsePlainText(origDataWithPading);
	}
	
	/**
	 * 明文填充
	 * 
	 * @param origPlainText
	 * @param blockSize
	 * @return
	 */
	private static byte[] padPlainText(byte[] origPlainText, int blockSize) {
		// Adds 1 to blockSize bytes, each holding the pad count. 20 bytes with block size 16 gain
		// twelve 0x0C bytes to reach 32, and 16 bytes gain a full block of 0x10, so padding is
		// always present for unPadPlainText to remove.
		int origTextLen = origPlainText.length;

		// 填充字节长度，最小1-最大blocksize
		int paddingLen = 0;
		if (0 == origTextLen % blockSize) {
			// 如果正好是整数倍
			paddingLen = blockSize;
		}
		else {
			paddingLen = blockSize - origTextLen % blockSize;
		}

		byte[] padPlainText = new byte[origTextLen + paddingLen];
		System.arraycopy(origPlainText, 0, padPlainText, 0, origTextLen);
		
		for (int i = 0; i < paddingLen; i++) {
			padPlainText[origTextLen + i] = (byte) paddingLen;
		}

		return padPlainText;
	}
	
	/**
	 * 去除明文填充
	 * 
	 * @param origPlainText
	 * @param blockSize
	 * @return
	 */
	private static byte[] unPadPlainText(byte[] origPlainText, int blockSize) {
		int origPlainTextLen = origPlainText.length;

		boolean paddingFlag = true;
		// Padding is removed only when the length is a whole number of blocks, the last byte is in
		// 1..blockSize and that many trailing bytes all equal it; otherwise the checked input
		// comes back unchanged. Empty input gives lastByte 0 and is returned as is.
		if (0 == origPlainTextLen % blockSize) {
			// 如果最后的数值全部相等则认为是补位，则采用PKCS5标准去补位
			int lastByte = origPlainTextLen > 0 ? origPlainText[origPlainTextLen - 1] & 0xFF : 0;
			if (lastByte < 1 || lastByte > blockSize) {
				paddingFlag = false;
			}
			else {
				for (int i = 0; i < lastByte; i++) {
					if(origPlainText[origPlainTextLen - i - 1] != (byte)lastByte) {
						paddingFlag = false;
						break;
					}
				}
			}
		}
		
		if(paddingFlag) {
			// For the block-multiple input that decryptDataECBNoGroup passes, this signed byte
			// equals lastByte, which was checked above to be 1..blockSize, so the resulting length
			// stays non-negative.
			int paddingLen = origPlainText[origPlainTextLen - 1];
			int origTextLen = origPlainTextLen - paddingLen;
			byte[] unpadPlainText = new byte[origTextLen];
			
			System.arraycopy(origPlainText, 0, unpadPlainText, 0, origTextLen);
			return unpadPlainText;
		}
		return origPlainText;
	}
	
	/**
	 * SM4的ECB模式加密.
	 * 
	 * @param origPlainText
	 * @param key
	 * @return 加密数据
	 * @throws Exception
	 */
	public static byte[] encryptDataECBNoGroup(byte[] origPlainText, byte[] key) throws Exception {
		SM4Engine sm4Engine = new SM4Engine();
		KeyParameter keyParam = new KeyParameter(key);
		
		sm4Engine.init(true, keyParam);
		
		// 按sm4算法规则将原始的数据填充好，以保证数据置换时保持数据体长度的一致性
		byte[] padPlainText = padPlainText(origPlainText, sm4Engine.getBlockSize());
		int blockSize	 = sm4Engine.getBlockSize();
		// 密文数据的分组数量
		int blocksNumber = padPlainText.length / blockSize;
		
		byte[] tmpIn  = new byte[blockSize];
		byte[] tmpOut = new byte[blockSize];
		
		int off = 0;
		// 密文输出
		ByteArrayOutputStream bous = new ByteArrayOutputStream();		
		// Each padded block is enciphered independently, so the output length equals the padded
		// length, at least one block.
		for (int i = 0; i < blocksNumber; i++) {
			off = i * blockSize;
			System.arraycopy(padPlainText, off, tmpIn, 0, blockSize);
			blockProcessECB(sm4Engine, tmpIn, tmpOut);
			bous.write(tmpOut, 0, blockSize);
		}

		byte[] output = bous.toByteArray(); 
		bous.close();

		return output;
	}
	
	/**
	 * SM4的ECB模式解密.
	 * 
	 * @param origData
	 * @param key
	 * @return 解密数据
	 * @throws Exception
	 */
	public static byte[] decryptDataECBNoGroup(byte[] origData, byte[] key) throws Exception {
		SM4Engine sm4Engine =new SM4Engine();
		KeyParameter keyParam = new KeyParameter(key);
		
		sm4Engine.init(false, keyParam);
	
		int blockSize	 = sm4Engine.getBlockSize();
		// 密文数据的分组数量
		int blocksNumber = origData.length / blockSize;
		
		byte[] block   = new byte[blockSize];
		byte[] output  = new byte[blockSize];

		// 明文输出
		ByteArrayOutputStream bous = new ByteArrayOutputStream();		
		// Whole 16-byte blocks are decrypted one at a time; unPadPlainText then strips the count
		// padding that encryptDataECBNoGroup added.
		for (int i = 0; i < blocksNumber; i++) {
			System.arraycopy(origData, i * blockSize, block, 0, blockSize);
			blockProcessECB(sm4Engine, block, output);
			bous.write(output, 0, blockSize);	
		}

		byte[] origDataWithPading = bous.toByteArray(); 
		bous.close();

		// 数据去填充
		return unPadPlainText(origDataWithPading, blockSize);
	}
}
