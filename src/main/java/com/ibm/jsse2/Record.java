package com.ibm.jsse2;

/**
 * An SSL/TLS record: a five-byte header (content type, version,
 * length) followed by the data.
 */
interface Record {
}
