package com.ibm.jsse2;

/**
 * The base of SSL engines that report their results as
 * ProtoSSLEngineResult.
 */
abstract class ProtoSSLEngine {
}
