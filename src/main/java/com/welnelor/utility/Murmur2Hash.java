package com.welnelor.utility;

public class Murmur2Hash {

  /**
   * Generates 32 bit murmur2 hash from byte array
   * @param data byte array to hash
   * @param seed initial hash seed
   * @return 32 bit hash of the given array
   */
  public static int hash(final byte[] data, int seed) {
    int m = 0x5bd1e995;
    int r = 24;

    int h = seed ^ data.length;

    int length4 = data.length / 4;

    for (int i = 0; i < length4; i++) {
      final int i4 = i * 4;
      // Blocks are read little-endian. The top byte needs no mask because shifting it by 24 pushes
      // its sign bits out of the int.
      int k = (data[i4 + 3] << 24)
              | (data[i4 + 2] & 0xff) << 16
              | (data[i4 + 1] & 0xff) << 8
              | (data[i4] & 0xff);
      k *= m;
      k ^= k >>> r;
      k *= m;
      h *= m;
      h ^= k;
    }

    // For example, 7 bytes give one full block and 3 tail bytes.
    int remaining = data.length % 4;
    if (remaining != 0) {
      if (remaining >= 3) {
        h ^= data[data.length - 3] << 16;
      }
      if (remaining >= 2) {
        h ^= data[data.length - 2] << 8;
      }
      if (remaining >= 1) {
        h ^= data[data.length - 1];
      }
      h *= m;
    }

    h ^= h >>> 13;
    h *= m;
    h ^= h >>> 15;

    return h;
  }
}
