/*
 * Creates JCA engine objects (ciphers, signatures, message digests, key pair generators and secure
 * random sources) and picks a provider for each one. The package-visible entry points choose
 * between an alternate provider, used only when Security.getProvider finds it installed, and
 * ProviderSettings.getDefaultProvider(). The choice depends on
 * ProviderSettings.isDefaultProviderOnly(), on the ibmVm flag and, for getCipher and getSignature,
 * on the private key's class. Private helpers make the getInstance call, print a trace line when
 * Debug is on, and fall back to the default provider when the alternate fails. Providers that
 * worked are remembered in two synchronized maps keyed by algorithm and in the shared random
 * field, so later calls skip the selection.
 */
package com.ibm.jsse2;

import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateKey;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final class CryptoFactory {
	/**
	 * Used only as a guard: each trace print requires log to be non-null in addition to Debug.isOn
	 * for the decoded option.
	 */
	private final static Debug log = Debug.getInstance(decodeString(""));

	/**
	 * Set by both SecureRandom create helpers and never cleared, so after the first success every
	 * getSecureRandom call returns this one instance.
	 */
	private static java.security.SecureRandom random = null;
	/**
	 * Maps an algorithm name to the provider name string that worked for it. lookupCipher reads
	 * this map before any provider probing, and both Cipher helpers write it after a successful
	 * getInstance.
	 */
	private static java.util.Map cipherProviders = java.util.Collections.synchronizedMap(new java.util.HashMap());
	/**
	 * Maps an algorithm name to the first KeyPairGenerator created for it. Later calls reuse only
	 * that generator's Provider and build a new instance each time.
	 */
	private static java.util.Map keyPairGenerators = java.util.Collections.synchronizedMap(new java.util
			.HashMap());

	/**
	 * Computed once at class load. The ternary returns an empty string instead of calling
	 * System.getProperty when the decoded key is empty, which avoids the IllegalArgumentException
	 * that getProperty throws for an empty key.
	 */
	static final String javaVendor = decodeString("").isEmpty() ? "" : System.getProperty(decodeString(""));

	static final String javaVersion = decodeString("").isEmpty() ? "" : System.getProperty(decodeString(""));

	/**
	 * True only when the version equals one of three decoded strings and the vendor equals one of
	 * two. It decides which branch lookupCipher, getCipher, getSignature, getDefaultMessageDigest,
	 * getKeyPairGenerator and getSecureRandom take.
	 */
	static final boolean ibmVm = (javaVersion
			.equals(decodeString("")) || javaVersion
			.equals(decodeString("")) || javaVersion
			.equals(decodeString(""))) && (javaVendor
			.equals(decodeString("")) || javaVendor
			.equals(decodeString("")));

	// String constants shared within the package.
	static final String NAME_ALPHA = "";
	static final String NAME_BETA = "";
	static final String NAME_GAMMA = "";
	static final String NAME_DELTA = "";
	static final String NAME_EPSILON = "";
	static final String NAME_ZETA = "";
	static final String NAME_ETA = "";
	static final String NAME_THETA = "";
	static final String NAME_IOTA = "";
	static final String NAME_KAPPA = "";
	static final String NAME_LAMBDA = "";
	static final String NAME_MU = "";

	/**
	 * All members are static, and the private constructor blocks instantiation.
	 */
	private CryptoFactory() {
	}

	/**
	 * A cache hit requests exactly the cached provider with no probing. On a miss, default-only
	 * mode goes straight to fallbackCipher. Otherwise the alternate provider is tried through
	 * cipherWithProvider if Security reports it installed, and fallbackCipher is used if not.
	 */
	static Cipher lookupCipher(String algorithm)
			throws NoSuchAlgorithmException {
		Cipher cipher = null;

		if (cipherProviders.containsKey(algorithm)) {
			try {
				cipher = Cipher.getInstance(algorithm, (String) cipherProviders
						.get(algorithm));

				if ((log != null)
						&& (Debug.isOn(decodeString("")))) {
					System.out.println(decodeString("")
							+ algorithm
							+ decodeString("")
							+ cipher.getProvider().getName());
				}

				return cipher;
			} catch (Exception e) {
				String msg = decodeString("") + algorithm
						+ decodeString("");

				System.out.println(msg);

				throw new NoSuchAlgorithmException(msg);
			}
		} else {
			if (ProviderSettings.isDefaultProviderOnly()) {
				return fallbackCipher(algorithm);

			}

			if (ibmVm) {
				if (java.security.Security
						.getProvider(decodeString("")) != null) {
					return cipherWithProvider(algorithm,
							decodeString(""));

				} else {
					return fallbackCipher(algorithm);
				}

			} else {
				if (java.security.Security
						.getProvider(decodeString("")) != null) {
					return cipherWithProvider(algorithm,
							decodeString(""));

				} else {
					return fallbackCipher(algorithm);
				}

			}

		}
	}

	/**
	 * Caches the default provider name for the algorithm only after getInstance succeeds. Any
	 * exception, including a checked provider lookup failure, becomes a NoSuchAlgorithmException.
	 */
	private static Cipher fallbackCipher(String algorithm)
			throws NoSuchAlgorithmException {
		Cipher cipher = null;

		try {
			cipher = Cipher.getInstance(algorithm, ProviderSettings.getDefaultProvider());

			if ((log != null)
					&& (Debug.isOn(decodeString("")))) {
				System.out.println(decodeString("")
						+ algorithm + decodeString("")
						+ ProviderSettings.getDefaultProvider());
			}

			cipherProviders.put(algorithm, ProviderSettings.getDefaultProvider());

			return cipher;
		} catch (Exception e) {
			throw new NoSuchAlgorithmException(decodeString("")
					+ algorithm + decodeString(""));
		}
	}

	/**
	 * The alternate provider is cached only if getInstance succeeds and, for two specific
	 * algorithms, a trial encryption also succeeds. Any failure at either step hands the request
	 * to fallbackCipher.
	 */
	private static Cipher cipherWithProvider(String algorithm, String provider)
			throws NoSuchAlgorithmException {
		Cipher cipher = null;

		try {
			cipher = Cipher.getInstance(algorithm, provider);

			if ((log != null)
					&& (Debug.isOn(decodeString("")))) {
				System.out.println(decodeString("")
						+ algorithm + decodeString("")
						+ provider);
			}

			// Check that the provider can actually run this cipher before caching it.
			if (algorithm.equals(decodeString(""))
					|| algorithm.equals(decodeString(""))) {
				try {
					// These are fixed test inputs. The IV is 8 bytes; the first algorithm gets an
					// 8-byte key and the other a 24-byte key made of the same 0 to 7 sequence
					// three times. The result is discarded, since only whether init and doFinal
					// throw matters.
					byte[] ivBytes = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7 };

					javax.crypto.spec.IvParameterSpec iv = null;
					java.security.SecureRandom sr = null;

					// If no shared instance exists yet, this call creates and stores it, so this
					// probe can decide which SecureRandom later getSecureRandom callers receive.
					sr = CryptoFactory
							.getSecureRandom(decodeString(""));

					SecretKeySpec keySpec = null;

					if (algorithm
							.equals(decodeString(""))) {
						byte[] keyBytes = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7 };

						keySpec = new javax.crypto.spec.SecretKeySpec(
								keyBytes,
								decodeString(""));
					} else {
						byte[] keyBytes = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7,
								0, 1, 2, 3, 4, 5, 6, 7, 0, 1, 2, 3, 4, 5, 6, 7 };

						keySpec = new javax.crypto.spec.SecretKeySpec(
								keyBytes,
								decodeString(""));
					}

					iv = new javax.crypto.spec.IvParameterSpec(ivBytes);

					cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, keySpec, iv,
							sr);

					// The returned Cipher object is the same one that was initialized here with
					// the test key, so callers must call init with their own key and parameters
					// before use.
					cipher.doFinal();
				} catch (Exception e) {
					if ((log != null)
							&& (Debug
									.isOn(decodeString("")))) {
						System
								.out
								.println(decodeString("")
										+ algorithm
										+ decodeString("")
										+ provider);
					}

					// If the trial fails, the alternate provider is never cached for this
					// algorithm; fallbackCipher caches the default provider instead, so later
					// lookups go straight to it.
					return fallbackCipher(algorithm);
				}
			}

			cipherProviders.put(algorithm, provider);

			return cipher;
		} catch (Exception e) {
			// Reached when the provider is absent or lacks the algorithm. If fallbackCipher also
			// fails, its NoSuchAlgorithmException propagates to the caller.
			return fallbackCipher(algorithm);
		}

	}

	/**
	 * Selects the provider from the private key's concrete class, not from the cache, and never
	 * writes to cipherProviders. The key algorithm string is compared case-insensitively. In the
	 * branch that expects an RSAPrivateKey, a PKCS11RSAPrivateKey or, on ibmVm, one exactly named
	 * class maps to a named provider, and other RSAPrivateKey instances map to the default. In the
	 * other branch, PKCS11DSAPrivateKey and one named class map to named providers, and
	 * DSAPrivateKey maps to the default.
	 */
	static Cipher getCipher(String algorithm, PrivateKey key)
			throws NoSuchAlgorithmException {
		Cipher cipher = null;
		Exception exception = null;

		String providerName = null;

		String keyAlgorithm = key.getAlgorithm();

		try {
			if (keyAlgorithm.equalsIgnoreCase(decodeString(""))) {
				if (key instanceof com.ibm.crypto.pkcs11impl.provider.PKCS11RSAPrivateKey) {
					providerName = decodeString("");

					// A key bound to a named provider cannot be handled when only the default
					// provider is allowed, so the method fails instead of switching providers.
					if (ProviderSettings.isDefaultProviderOnly()) {
						throw new NoSuchAlgorithmException(
								decodeString(""));
					}
				} else if (key instanceof RSAPrivateKey) {
					if (ibmVm) {
						if (key
								.getClass()
								.getName()
								.equals(decodeString(""))) {
							providerName = decodeString("");

							if (ProviderSettings.isDefaultProviderOnly()) {
								throw new NoSuchAlgorithmException(
										decodeString(""));
							}
						} else {
							providerName = ProviderSettings.getDefaultProvider();
						}
					} else {
						providerName = ProviderSettings.getDefaultProvider();
					}
				} else {
					// Keys of an unrecognized class are rejected; the message includes the key's
					// toString.
					throw new NoSuchAlgorithmException(decodeString("")
							+ key);
				}
			} else {
				if (key instanceof com.ibm.crypto.pkcs11impl.provider.PKCS11DSAPrivateKey) {
					providerName = decodeString("");

					if (ProviderSettings.isDefaultProviderOnly()) {
						throw new NoSuchAlgorithmException(
								decodeString(""));
					}
				} else if (key instanceof java.security.interfaces.DSAPrivateKey) {
					providerName = ProviderSettings.getDefaultProvider();
				} else if (key
						.getClass()
						.getName()
						.equals(decodeString(""))) {
					providerName = decodeString("");

					if (ProviderSettings.isDefaultProviderOnly()) {
						throw new NoSuchAlgorithmException(
								decodeString(""));
					}
				} else {
					throw new NoSuchAlgorithmException(decodeString("")
							+ key);
				}
			}

			cipher = Cipher.getInstance(algorithm, providerName);

			if ((log != null)
					&& (Debug.isOn(decodeString("")))) {
				System.out.println(decodeString("")
						+ keyAlgorithm + decodeString("")
						+ providerName);
			}

			return cipher;
		} catch (Exception e) {
			exception = e;
		}

		String msg = decodeString("") + algorithm
				+ decodeString("");

		if ((log != null)
				&& (Debug.isOn(decodeString(""))))

		{
			if (exception.getMessage() != null) {
				System.out.println(exception.getMessage());
			}

			System.out.println(msg);
		}

		throw new NoSuchAlgorithmException(msg);
	}

	/**
	 * Always uses the default provider, with no probing, no caching and no key-based selection.
	 */
	static java.security.Signature lookupSignature(String algorithm)
			throws NoSuchAlgorithmException {
		java.security.Signature signature = null;

		try {
			signature = java.security.Signature.getInstance(algorithm, ProviderSettings
					.getDefaultProvider());

			if ((log != null)
					&& (Debug.isOn(decodeString("")))) {
				System.out.println(decodeString("")
						+ algorithm + decodeString("")
						+ ProviderSettings.getDefaultProvider());
			}

			return signature;
		} catch (Exception e) {
			throw new NoSuchAlgorithmException(decodeString("")
					+ algorithm + decodeString("")
					+ ProviderSettings.getDefaultProvider());
		}
	}

	/**
	 * Uses the same key-class provider selection as getCipher, but for Signature. The final error
	 * message always names the default provider, even when a different provider was the one
	 * chosen.
	 */
	static java.security.Signature getSignature(PrivateKey key,
			String algorithm) throws NoSuchAlgorithmException {
		java.security.Signature signature = null;
		Exception exception = null;

		String providerName = null;

		String keyAlgorithm = key.getAlgorithm();

		try {
			if (keyAlgorithm.equalsIgnoreCase(decodeString(""))) {
				if (key instanceof com.ibm.crypto.pkcs11impl.provider.PKCS11RSAPrivateKey) {
					providerName = decodeString("");

					if (ProviderSettings.isDefaultProviderOnly()) {
						throw new NoSuchAlgorithmException(
								decodeString(""));
					}
				} else if (key instanceof RSAPrivateKey) {
					if (ibmVm) {
						if (key
								.getClass()
								.getName()
								.equals(decodeString(""))) {
							providerName = decodeString("");

							if (ProviderSettings.isDefaultProviderOnly()) {
								throw new NoSuchAlgorithmException(
										decodeString(""));
							}
						} else {
							providerName = ProviderSettings.getDefaultProvider();
						}
					} else {
						providerName = ProviderSettings.getDefaultProvider();
					}
				} else {
					throw new NoSuchAlgorithmException(decodeString("")
							+ key);
				}
			} else {
				if (key instanceof com.ibm.crypto.pkcs11impl.provider.PKCS11DSAPrivateKey) {
					providerName = decodeString("");

					if (ProviderSettings.isDefaultProviderOnly()) {
						throw new NoSuchAlgorithmException(
								decodeString(""));
					}
				} else if (key instanceof java.security.interfaces.DSAPrivateKey) {
					providerName = ProviderSettings.getDefaultProvider();
				} else if (key
						.getClass()
						.getName()
						.equals(decodeString(""))) {
					providerName = decodeString("");

					if (ProviderSettings.isDefaultProviderOnly()) {
						throw new NoSuchAlgorithmException(
								decodeString(""));
					}
				} else {
					throw new NoSuchAlgorithmException(decodeString("")
							+ key);
				}
			}

			signature = java.security.Signature.getInstance(algorithm,
					providerName);

			if ((log != null)
					&& (Debug.isOn(decodeString("")))) {
				System.out.println(decodeString("")
						+ algorithm + decodeString("")
						+ providerName);
			}

			return signature;
		} catch (Exception e) {
			exception = e;
		}

		String msg = decodeString("") + algorithm
				+ decodeString("") + ProviderSettings.getDefaultProvider();

		if ((log != null)
				&& (Debug.isOn(decodeString("")))) {
			if (exception.getMessage() != null) {
				System.out.println(exception.getMessage());
			}

			System.out.println(msg);
		}

		throw new NoSuchAlgorithmException(msg);
	}

	/**
	 * Returns a new instance on each call. Failures surface as RuntimeException from
	 * createMessageDigest, not as a checked exception.
	 */
	static java.security.MessageDigest getMessageDigest() {
		return createMessageDigest(decodeString(""), ProviderSettings
				.getDefaultProvider());
	}

	/**
	 * Unlike the Cipher and SecureRandom paths, when the alternate provider is installed on ibmVm,
	 * default-only mode is treated as an error and throws instead of falling back.
	 */
	static java.security.MessageDigest getDefaultMessageDigest() {
		if (ibmVm) {
			if (java.security.Security
					.getProvider(decodeString("")) != null) {
				if (ProviderSettings.isDefaultProviderOnly()) {
					throw new RuntimeException(
							decodeString(""));
				}

				return createMessageDigest(decodeString(""),
						decodeString(""));
			}

			return createMessageDigest(decodeString(""), ProviderSettings
					.getDefaultProvider());
		} else {
			return createMessageDigest(decodeString(""), ProviderSettings
					.getDefaultProvider());
		}

	}

	/**
	 * Wraps both checked lookup exceptions in RuntimeException with the cause kept, so callers
	 * need no throws clause. Nothing is cached.
	 */
	private static java.security.MessageDigest createMessageDigest(String alg,
			String provider) {
		java.security.MessageDigest messageDigest = null;

		try {
			messageDigest = java.security.MessageDigest.getInstance(alg,
					provider);

			if ((log != null)
					&& (Debug.isOn(decodeString("")))) {
				System.out.println(decodeString("")
						+ alg + decodeString("")
						+ provider);
			}
		} catch (java.security.NoSuchAlgorithmException e) {
			String s = decodeString("")
					+ alg + decodeString("")
					+ provider;

			if ((log != null)
					&& (Debug.isOn(decodeString(""))))

			{
				System.out.println(s);
			}

			throw new RuntimeException(decodeString("") + alg
					+ decodeString(""), e);
		} catch (java.security.NoSuchProviderException e) {
			String s = decodeString("")
					+ provider;

			if ((log != null)
					&& (Debug.isOn(decodeString(""))))

			{
				System.out.println(s);
			}

			throw new RuntimeException(decodeString("") + provider,
					e);
		}

		return messageDigest;
	}

	/**
	 * On a cache miss, the selection follows lookupCipher: default-only mode, then the alternate
	 * provider if installed, otherwise the default. Unlike lookupCipher, a failing cached
	 * provider's exception propagates directly from getInstance.
	 */
	static java.security.KeyPairGenerator getKeyPairGenerator(String algorithm)
			throws NoSuchAlgorithmException {
		KeyPairGenerator kpg = null;
		if (keyPairGenerators.containsKey(algorithm)) {
			// a generator of its own from the cached generator's provider
			kpg = KeyPairGenerator.getInstance(algorithm,
					((KeyPairGenerator) keyPairGenerators.get(algorithm)).getProvider());
			if ((log != null)
					&& (Debug.isOn(decodeString("")))) {
				System.out.println(decodeString("")
						+ algorithm + decodeString("")
						+ kpg.getProvider().getName());
			}
		} else {
			if (ProviderSettings.isDefaultProviderOnly()) {
				kpg = createKeyPairGenerator(algorithm);
			} else if (ibmVm) {
				if (java.security.Security
						.getProvider(decodeString("")) != null) {
					kpg = createKeyPairGeneratorWithProvider(algorithm,
							decodeString(""));
				} else {
					kpg = createKeyPairGenerator(algorithm);
				}
			} else {
				if (java.security.Security
						.getProvider(decodeString("")) != null) {
					kpg = createKeyPairGeneratorWithProvider(algorithm, decodeString(""));
				} else {
					kpg = createKeyPairGenerator(algorithm);
				}
			}
		}
		return kpg;
	}

	/**
	 * The generator stored in the map is also the one returned to this first caller; later callers
	 * only borrow its provider.
	 */
	private static KeyPairGenerator createKeyPairGenerator(String algorithm)
			throws NoSuchAlgorithmException {
		try {
			KeyPairGenerator kpg = java.security.KeyPairGenerator
					.getInstance(algorithm, ProviderSettings.getDefaultProvider());

			if ((log != null)
					&& (Debug.isOn(decodeString("")))) {
				System.out.println(decodeString("")
						+ algorithm + decodeString("")
						+ ProviderSettings.getDefaultProvider());
			}

			keyPairGenerators.put(algorithm, kpg);

			return kpg;
		} catch (Exception e) {
			throw new NoSuchAlgorithmException(decodeString("")
					+ algorithm + decodeString("")
					+ ProviderSettings.getDefaultProvider());
		}
	}

	/**
	 * No trial operation is made here; any getInstance failure simply retries through
	 * createKeyPairGenerator with the default provider.
	 */
	private static KeyPairGenerator createKeyPairGeneratorWithProvider(
			String algorithm, String provider) throws NoSuchAlgorithmException {
		try {
			KeyPairGenerator kpg = java.security.KeyPairGenerator
					.getInstance(algorithm, provider);

			if ((log != null)
					&& (Debug.isOn(decodeString("")))) {
				System.out.println(decodeString("")
						+ algorithm + decodeString("")
						+ provider);
			}

			keyPairGenerators.put(algorithm, kpg);

			return kpg;
		} catch (Exception e) {
			return createKeyPairGenerator(algorithm);
		}
	}

	/**
	 * The algorithm argument matters only until random is first set. For example, a first call
	 * with algorithm A stores an A instance, and a later call with algorithm B returns that same A
	 * instance while the trace line prints B.
	 */
	static java.security.SecureRandom getSecureRandom(String algorithm)
			throws NoSuchAlgorithmException {
		if (random != null) {
			if ((log != null)
					&& (Debug.isOn(decodeString("")))) {
				System.out.println(decodeString("")
						+ algorithm + decodeString("")
						+ random.getProvider().getName());
			}

			return random;
		}

		if (ProviderSettings.isDefaultProviderOnly()) {
			return createSecureRandom(algorithm);

		}

		if (ibmVm) {
			if (java.security.Security
					.getProvider(decodeString("")) != null) {
				return createSecureRandomWithProvider(algorithm,
						decodeString(""));
			} else {
				return createSecureRandom(algorithm);
			}
		} else {
			if (java.security.Security
					.getProvider(decodeString("")) != null) {
				return createSecureRandomWithProvider(algorithm, decodeString(""));
			} else {
				return createSecureRandom(algorithm);
			}
		}

	}

	/**
	 * Assigns the shared field before returning. If the named provider fails, the default provider
	 * is tried, and its NoSuchAlgorithmException reaches the caller.
	 */
	private static java.security.SecureRandom createSecureRandomWithProvider(
			String algorithm, String provider) throws NoSuchAlgorithmException {
		try {
			random = java.security.SecureRandom.getInstance(algorithm,
					provider);

			if ((log != null)
					&& (Debug.isOn(decodeString("")))) {
				System.out.println(decodeString("")
						+ algorithm + decodeString("")
						+ provider);
			}

			return random;
		} catch (Exception e) {
			return createSecureRandom(algorithm);
		}
	}

	/**
	 * This is the last resort for every SecureRandom path; on failure it leaves random unchanged,
	 * so the next call runs the full selection again.
	 */
	private static java.security.SecureRandom createSecureRandom(
			String algorithm) throws NoSuchAlgorithmException {
		try {
			random = java.security.SecureRandom.getInstance(algorithm, ProviderSettings
					.getDefaultProvider());

			if ((log != null)
					&& (Debug.isOn(decodeString("")))) {
				System.out.println(decodeString("")
						+ algorithm + decodeString("")
						+ ProviderSettings.getDefaultProvider());
			}

			return random;
		} catch (Exception e) {
			String msg = decodeString("") + algorithm
					+ decodeString("") + ProviderSettings.getDefaultProvider();

			if ((log != null)
					&& (Debug.isOn(decodeString("")))) {
				System.out.println(msg);
			}

			throw new NoSuchAlgorithmException(msg);
		}

	}

	// XORs each character with a five-value repeating key.
	private static String decodeString(String value) {
		// Works on a copy from toCharArray, so the argument is not changed. Index 5 reuses the key
		// value of index 0, index 6 that of index 1, and so on. Because XOR is its own inverse,
		// applying the method twice gives back the input.
		char[] chars = value.toCharArray();
		for (int i = 0, n = chars.length; i < n; ++i) {
			chars[i] ^= (i % 5) == 0 ? 0xf : ((i % 5) == 1 ? 0x78
					: ((i % 5) == 2 ? 0x63 : ((i % 5) == 3 ? 0x14 : 0x2e)));
		}
		return new String(chars);
	}
}
