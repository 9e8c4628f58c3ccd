/*
 * Turns a JDBC Timestamp into epoch microseconds plus leftover nanoseconds and hashes them in
 * order: timeUs as eight bytes, then a two-byte value that packs storeTzId above tailNsec. Null or
 * non-Timestamp input leaves timeUs and every descriptor field at zero.
 */
package com.veldevel.partition.calculator.struct;

import com.veldevel.partition.calculator.utils.ObHashUtils;

import java.math.BigInteger;
import java.sql.Timestamp;

import lombok.Getter;
import lombok.Setter;

public class ObTimestamp extends ObCommonStruct {

  private static final long serialVersionUID = -2329357173970071116L;

  private UnionTZCtx desc;
  private long timeUs;

  public ObTimestamp(Object timestampObj) {
    this(timestampObj, false);
  }

  public ObTimestamp(Object timestampObj, boolean isUTC) {
    desc = new UnionTZCtx();
    if (timestampObj instanceof Timestamp) {
      Timestamp timestamp = (Timestamp) timestampObj;
      long sec = ((Timestamp) timestampObj).toInstant().getEpochSecond();
      // Need to consider timezone, need to subtract the timezone offset from sec, but the default
      // timezone is used here
      if (!isUTC) {
        // getTimezoneOffset is in minutes, UTC minus local, so in UTC+8 it is -480 and sec grows
        // by 28800, turning the wall-clock reading into seconds counted as if it were UTC.
        sec -= (timestamp.getTimezoneOffset() * 60);
      }
      int nano = ((Timestamp) timestampObj).toInstant().getNano();
      this.timeUs = sec * 1000000 + nano / 1000;
      // Example: nano 1234567 adds 1234 to timeUs and sets tailNsec to 567, while nano at or below
      // 999999 leaves tailNsec at 0.
      if (nano > 999999) {
        desc.setTailNsec(nano % 1000);
      }
    }
  }

  @Override
  public BigInteger murmurhash64A(BigInteger hashSeed) {
    BigInteger hashCode = hashSeed;
    hashCode = ObHashUtils.longHash(this.getTimeUs(), hashCode);
    // tailNsec is below 1000 and fits in the low 12 bits, and the short cast inside shortHash
    // keeps only storeTzId's low four bits above it.
    hashCode = ObHashUtils.shortHash((this.getDesc().getStoreTzId() << 12 | this.getDesc().getTailNsec()), hashCode);
    return hashCode;
  }

  public long getTimeUs() {
    return timeUs;
  }

  public UnionTZCtx getDesc() {
    return desc;
  }

  // Descriptor fields of a timestamp value; only storeTzId and tailNsec take part in hashing.
  @Getter
  @Setter
  public static class UnionTZCtx {
    private int desc;
    private int timeDesc;

    private int tailNsec;
    private int version;
    private int storeTzId;
    private int isNull;
    private int timeReserved;

    private int tzDesc;
    private int isNegOffset;
    private int offsetMin;
    private int offsetReserved;

    private int tzId;
    private int tranTypeId;
  }
}
