/*
 * Pairs a private key byte array with a public key byte array. Both are stored and returned as the
 * same arrays, not copies.
 */
package com.norrira.identification.gm;

/**
 * SM2 密钥对：私钥字节与 64 字节 X||Y 公钥
 */
public class SM2KeyPair {

    private final byte[] privateKey;

    private final byte[] publicKey;

    public SM2KeyPair(byte[] privateKey, byte[] publicKey) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }

    public byte[] getPrivateKey() {
        return privateKey;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }
}
