// Stand-in for the product's PKCS#11 (hardware-token) DSA private key type; only a type, nothing implements it.
package com.ibm.crypto.pkcs11impl.provider;

public interface PKCS11DSAPrivateKey extends java.security.interfaces.DSAPrivateKey {
}
