/*
 * Turns a number into up to ten base-1e9 digit groups plus a sign and a 7-bit exponent byte, then
 * rounds it to a significant-digit budget. It hashes that form with MurmurHash, while ordering
 * uses the parsed BigDecimal instead. The constructor keeps the BigDecimal and calls fill0, which
 * splits the decimal text into right-aligned integer groups and left-aligned fraction groups,
 * drops trailing zero groups, encodes the group exponent and then calls roundScaleV3. roundScaleV3
 * and its helpers read and rewrite the shared digits, length, sign and exponent fields, so they
 * rely on fill0 having set them first.
 */
package com.veldevel.partition.calculator.struct;

import com.veldevel.partition.calculator.algo.hash.MurmurHash;
import com.veldevel.partition.calculator.utils.CommonUtils;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObNumber extends ObCommonStruct implements Comparable<ObNumber> {
    private static final Logger log = LoggerFactory.getLogger(ObNumber.class);
    private static final long serialVersionUID = 3990243913376970119L;

    /**
     * Exponent byte of a positive value whose first group is the units group, which decodes to
     * exponent 0.
     */
    private static final int EXP_ZERO = 64;

    /**
     * Capacity of digits: at most ten base-1e9 groups, that is 90 decimal digits, are read from
     * the input, and further groups are not read.
     */
    private static final int MAX_STORE_LEN = 10;

    /**
     * 每个digit保存9位十进制数字，所以其值须小于1e9
     */
    private static final long MAX_RANGE = 1000000000L;

    /**
     * Sign bit 128 combined with EXP_ZERO. getDecodeExp subtracts it from a positive value's
     * packed byte, so 192 decodes to 0.
     */
    private static final int POSITIVE_EXP_BOUNDARY = 192;
    // negative max (64)
    private static final int NEGATIVE_EXP_BOUNDARY = 64;

    /**
     * Length of uint32_t digit.
     */
    private static final int DIGIT_LEN = 9;

    /**
     * Maximum number precision
     **/
    private static final int OB_MAX_NUMBER_PRECISION_INNER = 40;

    private static final int OB_MIN_NUMBER_SCALE = -84;
    private static final int OB_MAX_NUMBER_SCALE = 127;

    /*** for checking oracle number type ***/
    private static final int ORA_NUMBER_SCALE_UNKNOWN_YET = -85;
    private static final int PRECISION_UNKNOWN_YET = -1;

    /**
     * Marks digitId and powId as unset in roundScaleV3; rounding runs only when both have been
     * assigned.
     */
    private static final int OB_INVALID_INDEX = 0xffffffff; // -1 显式表示

    private static final int POSITIVE = 1;
    private static final int NEGATIVE = 0;
    /**
     * Group radix. A rounded group equal to BASE has overflowed and must carry into the previous
     * group.
     */
    private static final long BASE = 1000000000; // 1e9
    private static final long MAX_VALUED_DIGIT = 999999999L;
    private static final long MAX_INTEGER_EXP = 14;

    // oracle error code define
    private static final int OB_INTEGER_PRECISION_OVERFLOW = -5088;
    private static final int OB_DECIMAL_PRECISION_OVERFLOW = -5089;
    private static final int OB_SUCCESS = 0;

    private static final int MAX_SCI_SIZE = 126;
    private static final int MIN_SCI_SIZE = -130;
    private static final int FLOATING_SCALE = 72; // number
    private static final int MAX_DECIMAL_EXP = 15;

    /**
     * Powers of ten from 10^0 to 10^12, used as thresholds when counting the decimal digits of a
     * group.
     */
    final long[] MAX_INTEGER = {0L, 10L, 100L, 1000L, 10000L, 100000L, 1000000L, 10000000L, 100000000L, 1000000000L,
            10000000000L, 100000000000L, 1000000000000L};

    /**
     * Index k rounds away the low 9-k digits of a group, so index 6 rounds to a multiple of 1000.
     * Indexes 0 and 9 both round the whole group against 1e9.
     */
    final long[] ROUND_POWS = {
            1000000000,
            100000000,
            10000000,
            1000000,
            100000,
            10000,
            1000,
            100,
            10,
            1000000000
    };

    private boolean oracleMode;

    /**
     * Base-1e9 groups, most significant first; only the first length entries are meaningful.
     */
    private int[] digits;

    /**
     * Number of used groups; zero means the value is zero.
     */
    private int length;

    /**
     * POSITIVE (1) or NEGATIVE (0). A zero produced by fill0 or setZero has sign POSITIVE.
     */
    private int sign;

    /**
     * | sign(1) | exponent(7) |
     */
    private long exponent;

    /**
     * Parsed value read by compareTo; it stays null when the input is null or not a number.
     */
    private BigDecimal value;

    /**
     * Powers of ten used to left-align a short final fraction group, e.g. "45" times POWS[7] gives
     * 450000000.
     */
    private long[] POWS = {1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000, 10000000000L};

    /**
     * Constructor with input number object (REQUIRED toString)
     */
    public ObNumber(Object numberObj) {
        this(numberObj, false);
    }

    /**
     * Constructor with input number object (REQUIRED toString) and oracle mode
     */
    public ObNumber(Object numberObj, boolean oracleMode) {
        // A null input leaves digits null and length 0, so hashing sees an empty digit array.
        this.oracleMode = oracleMode;
        if (numberObj == null) {
            return;
        }
        if (numberObj instanceof BigDecimal) {
            this.value = (BigDecimal) numberObj;
            fill0(numberObj.toString());
        } else {
            String str = numberObj.toString();
            // Non-BigDecimal inputs go through their toString text. Text that NumberUtils rejects
            // is logged and leaves the number unfilled.
            if (NumberUtils.isNumber(str)) {
                this.value = NumberUtils.createBigDecimal(str);
                fill0(str);
            } else {
                log.warn("Input number object: {} cannot be parsed", numberObj);
            }
        }
    }

    /**
     * fill1()
     * └─normalize()
     */
    @Deprecated
    private void fill1(String numberStr) {
        // Deprecated variant of fill0 whose index arithmetic takes no leading sign character into
        // account.
        char[] chars = numberStr.toCharArray();
        BigDecimal bigDecimal = new BigDecimal(chars, 0, chars.length);
        int precision = bigDecimal.precision();
        int scale = bigDecimal.scale();
        long digitId = 0;
        int step = 0;
        boolean hasIntegerPart = false;
        long exp = 0;
        int currDigit = 0;
        int start = 0;
        int end = precision - scale;
        int integerLen = (precision - start - 1) / DIGIT_LEN + 1;
        length = MAX_STORE_LEN;

        boolean isNegative = BigDecimal.ZERO.compareTo(bigDecimal) > 0;
        digits = new int[MAX_STORE_LEN];
        /*
         * step 1 padding integer
         */
        if (precision - scale > 0) {
            /* fill right align  */
            step = (end - start - 1) % DIGIT_LEN + 1;
            while (start < end && digitId < length) {
                digits[currDigit++] = atoiPositiveUnchecked(chars, start, step);
                start += step;
                digitId++;
                step = DIGIT_LEN;
            }
            exp = integerLen - 1;
            hasIntegerPart = true;
        }
        /*
         * step 2 padding fraction
         */
        if (digitId < length && end + 1 < chars.length) {
            start = end + 1;
            int decimalEnd = chars.length;
            if (!hasIntegerPart) {
                // zero int part, skip the first zero part
                while (start != decimalEnd && chars[start] == '0') {
                    start++;
                }
                int decimalZero = (start - end - 1) / DIGIT_LEN + 1;
                exp = 0 - decimalZero;
                step = DIGIT_LEN - (start - end - 1) % DIGIT_LEN;
            } else {
                step = DIGIT_LEN;
            }
            /* fill right align */
            while (start < decimalEnd && digitId < length) {
                if (start + step < decimalEnd) {
                    digits[currDigit++] = atoiPositiveUnchecked(chars, start, step);
                } else {
                    digits[currDigit] = atoiPositiveUnchecked(chars, start, chars.length);
                    digits[currDigit++] *= POWS[step - (decimalEnd - start)];
                }
                start += step;
                digitId++;
                step = DIGIT_LEN;
            }
        }

        for (currDigit = (int) digitId - 1; currDigit >= 0 && 0 == digits[currDigit]; currDigit--) {
        }
        length = currDigit >= 0 ? currDigit + 1 : 0;
        sign = isNegative ? NEGATIVE : POSITIVE;
        exponent = ((EXP_ZERO + exp) & 0x7F);
        if (sign == NEGATIVE) {
            exponent = ((~exponent) & 0x7F) + 1;
        }
        if (length == 0) {
            sign = POSITIVE;
            exponent = 0;
        } else if (digits == null) {
            log.error("alloc digits fail");
        } else {
            boolean ret = roundScaleV3(isOracleMode() ? 130 : FLOATING_SCALE, true, false);
            if (ret) {
                return;
            } else {
                log.warn("");
                int errCode = expCheck();
                if (errCode != OB_SUCCESS) {
                    log.warn("exponent precision check fail");
                }
            }
        }
    }

    /**
     * Construct from input string and oracle mode.
     */
    private void fill0(String numberStr) {
        char[] chars = numberStr.toCharArray();
        // whether the string starts with a sign character
        boolean hasSign = chars[0] == '-' || chars[0] == '+';
        BigDecimal BD = new BigDecimal(chars, 0, chars.length);
        // Precision and scale are read from the absolute value, so precision - scale counts only
        // integer digits. The sign character is added back below as an index offset.
        int precision = BD.abs().precision();
        int scale = BD.abs().scale();
        long digitId = 0;
        int step = 0;
        boolean hasIntegerPart = false;
        int currDigit = 0;
        int start = hasSign ? 1 : 0;
        // end is the index just past the last integer digit, which is the decimal point or the end
        // of the text; for "-123.45" it is 4.
        int end = precision - scale + (hasSign ? 1 : 0);
        long exp = 0;
        length = MAX_STORE_LEN;
        // gets is_negative
        boolean isNegative = BigDecimal.ZERO.compareTo(BD) > 0;
        // allocate memory
        digits = new int[MAX_STORE_LEN];
        /*
         * step 1 padding integer
         */
        if (start < end) {
            // The first group is right-aligned and takes the leftover digits so every later group
            // has nine. For example, "1234567890" gives groups 1 and 234567890 and exp 1.
            int integerLen = (end - start - 1) / DIGIT_LEN + 1;
            step = (end - start - 1) % DIGIT_LEN + 1;
            /* fill right align */
            int strPtr = start;
            while (strPtr < end && digitId < length) {
                digits[currDigit++] = atoiPositiveUnchecked(chars, strPtr, strPtr + step);
                strPtr += step;
                digitId++;
                step = DIGIT_LEN;
            }
            exp = integerLen - 1;
            hasIntegerPart = true;
        }
        // With no integer digits, precision - scale is zero or negative, so end is recomputed from
        // the decimal point.
        if (!hasIntegerPart) {
            // With a zero integer part, end is the index of the decimal point.
            end = numberStr.indexOf('.');
        }
        /*
         * step 2 padding fraction
         */
        if (digitId < length && end + 1 < chars.length) {
            start = end + 1;
            int decimalEnd = chars.length;
            if (!hasIntegerPart) {
                // Skipping zeros
                while (start != decimalEnd && chars[start] == '0') {
                    start++;
                }
                // Leading fraction zeros set the negative exponent and the first step. "0.0012"
                // has two zeros, giving exp -1 and step 7, so the group becomes 12*POWS[5] =
                // 1200000, the digits 001200000.
                int decimalZero = (start - end - 1) / DIGIT_LEN + 1;
                exp = 0 - decimalZero;
                step = DIGIT_LEN - (start - end - 1) % DIGIT_LEN;
            } else {
                step = DIGIT_LEN;
            }
            while (start < decimalEnd && digitId < length) {
                // A full step is parsed directly. Otherwise the remaining digits are scaled up so
                // they stay left-aligned within the group.
                if (start + step < decimalEnd) {
                    digits[currDigit++] = atoiPositiveUnchecked(chars, start, start + step);
                } else {
                    digits[currDigit] = atoiPositiveUnchecked(chars, start, chars.length);
                    digits[currDigit++] *= POWS[step - (decimalEnd - start)];
                }
                start += step;
                digitId++;
                step = DIGIT_LEN;
            }
        }

        // Walks back over trailing zero groups. If all are zero, length becomes 0 and the value is
        // stored as zero.
        for (currDigit = (int) digitId - 1; currDigit >= 0 && 0 == digits[currDigit]; currDigit--) {
        }
        length = currDigit >= 0 ? currDigit + 1 : 0;
        sign = isNegative ? NEGATIVE : POSITIVE;
        // Positive values store 64 + exp in seven bits. Negative values store the seven-bit
        // complement plus one, so exp 1 becomes 65 when positive and 63 when negative.
        exponent = ((EXP_ZERO + exp) & 0x7F);
        if (sign == NEGATIVE) {
            exponent = ((~exponent) & 0x7F) + 1;
        }
        if (length == 0) {
            sign = POSITIVE;
            exponent = 0;
        } else if (digits == null) {
            log.error("alloc digits fail");
        } else {
            // Rounds to the significant-digit budget: 72 digits outside Oracle mode, or the Oracle
            // precision rules with a scale cap of 130.
            boolean ret = roundScaleV3(isOracleMode() ? 130 : FLOATING_SCALE, true, false);
            if (ret) {
                return;
            } else {
                log.warn("");
                int errCode = expCheck();
                if (errCode != OB_SUCCESS) {
                    log.warn("exponent precision check fail");
                }
            }
        }
    }

    /**
     * Check whether exponent is in valid range
     */
    private int expCheck() {
        // exp is the distance of the raw exponent byte from 64. The first test flags integer-part
        // overflow in the direction given by sign. The second flags negative values with a
        // distance above 15, and any exponent byte from 1 to 63.
        long exp = Math.abs(exponent - 64);
        boolean ret = (0 == sign ? 64 >= exponent : 64 <= exponent) && (isOracleMode() ? 14 <= exp : 14 < exp);
        if (ret) {
            return OB_INTEGER_PRECISION_OVERFLOW;
        }
        ret = 15 < exp && (0 == sign);
        ret = ret || (exponent > 0 && exponent < 64);
        if (ret) {
            return OB_DECIMAL_PRECISION_OVERFLOW;
        }
        return OB_SUCCESS;
    }

    /**
     * Overload that does not collect the Oracle result precision and scale.
     */
    private boolean roundScaleV3(long scale, boolean usingFloatingScale, boolean forOracleToChar) {
        return roundScaleV3(scale, usingFloatingScale, forOracleToChar, null, null);
    }

    /**
     * Round up the number according to the given precision
     *
     * @param scale                 the number of digits after the decimal point
     * @param usingFloatingScale    whether fill float(without setting precision and scale)  or number 72
     * @param forOracleToChar       calc the precision of oracle to char, scale will be the arg scale
     * @param resPrecision          receives the resulting precision in oracle mode, may be null
     * @param resScale              receives the resulting scale in oracle mode, may be null
     * @return true if no error occurred, false otherwise
     */
    private boolean roundScaleV3(long scale, boolean usingFloatingScale, boolean forOracleToChar,
                                 short[] resPrecision, short[] resScale) {
        // Zero needs no rounding.
        if (length == 0) {
            return true;
        }
        log.debug("Before round_scale_v3_");
        // Worked for "123.45" outside Oracle mode: digit0Len 3, exprValue 0, integerLength 1,
        // integerConut 3, validDecimalLength 1 and decimalLength 1. The budget 72 then leaves
        // floatingScale 69 and roundLength 7, which is not below 1, so nothing is rounded.
        long digit0Len = getDigitLenV2(digits[0]);
        long exprValue = getDecodeExp();
        // Number of integer groups implied by the exponent. It can exceed length when trailing
        // integer groups were zero and dropped, which is why validIntegerLength caps it by the
        // stored groups.
        long integerLength = exprValue >= 0 ? exprValue + 1 : 0; // actual countof integer part
        long validIntegerLength = (length > integerLength ? integerLength : length); // actual count of integer part
        // Count of integer decimal digits: the first group's digits plus nine per further integer
        // group.
        long integerConut = validIntegerLength > 0 ? digit0Len + (integerLength - 1) * DIGIT_LEN : 0;
        long validDecimalLength = (length > integerLength) ? length - integerLength : 0; // actual count of decimal part
        // Without floating scale, a pure fraction also counts the all-zero groups implied by a
        // negative exponent.
        long decimalLength = validDecimalLength + (0 == integerLength && !usingFloatingScale ? (-exprValue - 1) : 0);
        long floatingScale = scale;

        if (isOracleMode()) {
            // For a pure fraction, the number of zero digits between the decimal point and the
            // first nonzero digit.
            long decimalPrefixZeroCount = (0 == integerLength ? (-exprValue - 1) + DIGIT_LEN - digit0Len : 0);
            long validPrecision = 0;
            if (forOracleToChar) {
                validPrecision = (OB_MAX_NUMBER_PRECISION_INNER - (sign ^ 1)
                        - (hasDecimal() ? (decimalPrefixZeroCount > 0 ? 2 : 1) : 0));
            } else {
                // Oracle precision is 40 digits, reduced to 39 when the leading digit count is
                // odd; that count is integerConut, or the leading fraction zeros when there is no
                // integer part.
                validPrecision = OB_MAX_NUMBER_PRECISION_INNER - (0 == integerConut ? decimalPrefixZeroCount : integerConut) % 2;
            }

            long rPrecision = 0;
            long rScale = 0;
            long decimalNonZeroCount = 0;
            long tailDecimalZeroCount = 0;
            if (validDecimalLength > 0) {
                // Counts trailing decimal zeros of the last group so they are excluded from the
                // significant fraction digits.
                long ret = digits[length - 1];
                while (0 != ret && 0 == (ret % 10)) {
                    ret /= 10;
                    tailDecimalZeroCount++;
                }
                // decimalNonZeroCount = d.dddddddd
                decimalNonZeroCount = DIGIT_LEN * validDecimalLength - (0 == integerLength ? (DIGIT_LEN - digit0Len) : 0) - tailDecimalZeroCount;
            }
            long decimalCount = decimalLength * DIGIT_LEN - tailDecimalZeroCount;
            if (usingFloatingScale) {
                // In Oracle mode, floating scale is the number of digits left after the point once
                // integer digits use up the precision. For a pure fraction with too many
                // significant digits, it is just enough to keep validPrecision of them.
                if (integerConut > 0) {
                    floatingScale = validPrecision - integerConut;
                } else if (decimalNonZeroCount > validPrecision) {
                    floatingScale = Math.min(scale, (decimalCount - decimalNonZeroCount + validPrecision));
                }
                rPrecision = PRECISION_UNKNOWN_YET;
                rScale = ORA_NUMBER_SCALE_UNKNOWN_YET;
            } else {
                // Oracle CAST(1.123123123123 AS NUMBER(*,X)),  rPS->scale_ =  X
                if (integerConut > 0) {// 整数部分精度大于0
                    if (scale > 0) {
                        floatingScale = Math.min(validPrecision - integerConut, scale);
                        rPrecision = Math.min(validPrecision, integerConut + decimalCount);
                        rScale = floatingScale < 0 ? floatingScale : Math.min(floatingScale, decimalCount);
                    } else {
                        rPrecision = Math.min(validPrecision, Math.max(integerConut + scale, 0));
                        rScale = Math.min(integerConut - validPrecision, scale);
                    }
                } else if (decimalNonZeroCount > validPrecision) { // precision exceeded
                    floatingScale = Math.min(scale, (decimalCount - decimalNonZeroCount + validPrecision));
                    if (scale > 0) {
                        rPrecision = Math.min(validPrecision, decimalNonZeroCount - (scale - decimalCount));
                    } else {
                        rPrecision = 0;
                    }
                    rScale = floatingScale;
                }
            }
            // Results are written only when both holders are given. For a fixed scale, they are
            // written only when within validPrecision and the scale limits -84 to 127.
            if (resPrecision != null && resScale != null) {
                if (!usingFloatingScale &&
                        (rPrecision > validPrecision ||
                                rPrecision < 0 ||
                                rScale > OB_MAX_NUMBER_SCALE ||
                                rScale < OB_MIN_NUMBER_SCALE)) {
                    log.warn("Got invalid precision or scale on oracle mode, use builded");
                } else {
                    resPrecision[0] = (short) rPrecision;
                    resScale[0] = (short) rScale;
                }
            }
        } else if (usingFloatingScale && (validIntegerLength > 0)) {
            // Outside Oracle mode the budget counts all significant digits, so the integer digits
            // are subtracted to get the digits allowed after the point.
            floatingScale -= integerConut;
        }

        int digitId = OB_INVALID_INDEX;
        int powId = OB_INVALID_INDEX;
        // needRound
        if (floatingScale > 0) {
            // Positive scale keeps roundLength whole fraction groups and rounds the next one at
            // round digits. Example: length 10, decimalLength 9 and floatingScale 69 give
            // roundLength 7, length 9, digitId 8 and powId 6, keeping six digits of that group.
            long roundLength = floatingScale / DIGIT_LEN;
            if (roundLength < decimalLength) {
                // When the kept groups fall inside the implied leading zero groups, the value
                // becomes zero.
                if ((decimalLength > validDecimalLength) && (roundLength < (decimalLength - validDecimalLength))) {
                    // ouch, there are zeros to fill up
                    setZero();
                } else {
                    long round = floatingScale - roundLength * DIGIT_LEN;
                    length = (int) (length - (decimalLength - (roundLength + 1)));
                    digitId = length - 1;
                    powId = (int) round;
                }
            }
        } else if (floatingScale < 0) {
            // Negative scale rounds within the integer part. A scale of -3 gives round 3 and powId
            // 6, so the last kept integer group is rounded to a multiple of 1000.
            floatingScale = -floatingScale;
            long roundLength = floatingScale / DIGIT_LEN;
            long round = floatingScale - roundLength * DIGIT_LEN;
            long roundIntegerLength = roundLength + (0 == round ? 0 : 1);
            // When the rounding position lies above every integer group, the value becomes zero.
            if (integerLength < roundIntegerLength) {
                setZero();
            } else if (integerLength <= validIntegerLength || roundIntegerLength > (integerLength - validIntegerLength)) { // need round
                length = (int) (integerLength - roundIntegerLength + 1);
                digitId = length - 1;
                powId = (int) (DIGIT_LEN - round);
            }
        } else {
            // Zero scale truncates to the integer groups and rounds on the first fraction group.
            // For a pure fraction it instead chooses 0 or 1 from the first group.
            if (decimalLength != 0) {
                if (validIntegerLength > 0) {
                    length = (int) (validIntegerLength);
                    digitId = (int) validIntegerLength;
                    powId = 0;
                } else {
                    long digitRound = digits[0];
                    // a first decimal digit group of at least one half rounds up to one
                    if (digitRound >= 500000000 && getDecodeExp() == -1) {
                        setOne();
                    } else {
                        setZero();
                    }
                }
            }
        }

        // do rounding.
        if (digitId != OB_INVALID_INDEX && powId != OB_INVALID_INDEX) {
            // Half-up rounding: a residue below half is cut off, otherwise the group is raised to
            // the next multiple. For example, 123456789 at powId 6 becomes 123457000.
            long digitValue = digits[digitId];
            long tmpRoundPows = ROUND_POWS[powId];
            long residue = digitValue % tmpRoundPows;
            boolean needNormalize = false;
            if (residue >= (tmpRoundPows / 2)) {
                digitValue += ROUND_POWS[powId] - residue;
                digits[digitId] = (int) digitValue;
                // needNormalize flags a group that reached BASE, which must carry into earlier
                // groups.
                needNormalize = (digitValue == BASE);
                // will do normalization at the end
            } else { // not carry up
                digitValue -= residue;
                digits[digitId] = (int) digitValue;
                // If the rounded group became zero, trailing zero groups are trimmed, and if none
                // remain the value is zero.
                if (digitValue == 0) {
                    // drop trailing zero digits
                    long tmpDigit;
                    for (tmpDigit = length - 1;
                         tmpDigit >= 0 && 0 == digits[(int) tmpDigit];
                         tmpDigit--) {
                    }
                    if (tmpDigit < 0) {
                        setZero();
                    } else {
                        length = (int) (tmpDigit + 1);
                    }
                }
            }

            if (needNormalize) {
                // The nearest earlier group below 999999999 is incremented and becomes the last
                // kept group, so the groups after it are dropped through length.
                digitId--;
                for (; digitId >= 0; digitId--) {
                    long tmpDigit = digits[digitId];
                    if (tmpDigit != MAX_VALUED_DIGIT) {
                        tmpDigit++;
                        digits[digitId] = (int) tmpDigit;
                        break;
                    }
                }
                // Every earlier group was 999999999, so the value becomes a single group 1 one
                // exponent step higher. The raw byte moves down for negative values because their
                // encoding is inverted.
                if (digitId < 0) {
                    // carry past the most significant digit
                    digits[0] = 1;
                    length = 1;
                    // change exp
                    if (0 == sign) {
                        exponent--;
                    } else {
                        exponent++;
                    }
                } else {
                    length = digitId + 1;
                }
            }
        }
        log.debug("Finish round precision");
        return true;
    }


    /**
     * Sets the magnitude to one in the units group and keeps the current sign.
     */
    private void setOne() {
        if (digits == null) {
            log.error("Number digits is null");
            return;
        }
        length = 1;
        digits[0] = 1;
        exponent = EXP_ZERO;
    }

    /**
     * Zero form: no groups, positive sign, exponent byte 0; digits is left as is.
     */
    private void setZero() {
        length = 0;
        sign = POSITIVE;
        exponent = 0;
    }

    /**
     * True when the value has a fraction: either the exponent is negative or more groups are
     * stored than integer groups.
     */
    private boolean hasDecimal() {
        int exp = getDecodeExp();
        return (exp < 0 || ((exp + 1) < length));
    }

    private int getDecodeExp() {
        // Packs the sign into bit 7 above the seven exponent bits, then undoes fill0's encoding,
        // so positive 192 decodes to 0 and negative 63 decodes to 1.
        short se = (short) (((sign & 1) << 7) | (exponent & 0x7F));
        return (sign == POSITIVE ? se - POSITIVE_EXP_BOUNDARY : EXP_ZERO - se);
    }

    /**
     * 优化版
     */
    private long getDigitLenV2(long d) {
        long ret = 0;
        // Groups must be below 1e9; a larger value is logged and reported as zero digits.
        if (d >= MAX_RANGE) {
            log.error("{} is out of range", d);
            return ret;
        }
        return obFastDigits10(d);
    }

    /**
     * binary search for number of digits
     */
    private long obFastDigits10(long d) {
        if (d < MAX_INTEGER[1]) {
            return 1;
        }
        if (d < MAX_INTEGER[2]) {
            return 2;
        }
        if (d < MAX_INTEGER[3]) {
            return 3;
        }

        // 450000000 is below 10^12 and 10^10, not below 10^8, and not at least 10^9, giving 9.
        if (d < MAX_INTEGER[12]) {
            if (d < MAX_INTEGER[8]) {
                if (d < MAX_INTEGER[6]) {
                    if (d < MAX_INTEGER[4]) {
                        return 4;
                    }
                    return d >= MAX_INTEGER[5] ? 6 : 5;
                }
                return d >= MAX_INTEGER[7] ? 8 : 7;
            }
            if (d < MAX_INTEGER[10]) {
                return d >= MAX_INTEGER[9] ? 10 : 9;
            }
            return d >= MAX_INTEGER[11] ? 12 : 11;
        }

        // Values of 10^12 or more count twelve digits and recurse on the quotient.
        return 12 + obFastDigits10(d / MAX_INTEGER[12]);
    }

    // parses the decimal digits chars[i, j) without validation
    private int atoiPositiveUnchecked(char[] chars, int i, int j) {
        int res = 0;
        while (i < j) {
            // (res << 1) + (res << 3) is res * 10, so "123" accumulates 1, 12, 123; the characters
            // are assumed to be digits.
            res = (res << 1) + (res << 3) + (chars[i++]) - '0';
        }
        return res;
    }

    /**
     * Produces the same hash as murmurhash64A.
     */
    public BigInteger murmurhash64AInternal(BigInteger hashSeed) {
        // The first hashed byte packs sign into bit 7 and the exponent below it, so zero hashes
        // 128 here.
        int sep = (sign << 7) | (int) exponent;
        hashSeed = MurmurHash.hash64ByBigInt(new byte[]{(byte) sep}, 1, hashSeed);

        // Each used group adds four bytes from CommonUtils.intToByteArray, in group order, and
        // descIdx equals (i + 1) * 4 for the next copy.
        byte[] bytes = new byte[getLength() * 4];
        int descIdx = 0;
        for (int i = 0; i < getLength(); i++) {
            byte[] temp = CommonUtils.intToByteArray(getDigits()[i]);
            System.arraycopy(temp, 0, bytes, descIdx, 4);
            descIdx = (i + 1) * 4;
        }

        hashSeed = MurmurHash.hash64ByBigInt(bytes, bytes.length, hashSeed);
        return hashSeed;
    }

    @Override
    public BigInteger murmurhash64A(BigInteger hashSeed) {
        // The sign/exponent byte is hashed first, and its result seeds the hash of the digit
        // bytes, chaining one seed through both calls.
        int sep = (sign << 7) | (int) exponent;
        hashSeed = MurmurHash.hash64ByBigInt(new byte[]{(byte) sep}, 1, hashSeed);

        byte[] bytes = new byte[getLength() * 4];
        int descIdx = 0;
        for (int i = 0; i < getLength(); i++) {
            byte[] temp = CommonUtils.intToByteArray(getDigits()[i]);
            System.arraycopy(temp, 0, bytes, descIdx, 4);
            descIdx = (i + 1) * 4;
        }

        hashSeed = MurmurHash.hash64ByBigInt(bytes, bytes.length, hashSeed);
        return hashSeed;
    }

    @Override
    public int compareTo(ObNumber o) {
        // Orders by the parsed BigDecimal rather than the digit form. Both operands need a
        // non-null value, which null or unparsable input leaves unset.
        return this.getValue().compareTo(o.getValue());
    }

    /// getters
    public boolean isOracleMode() {
        return oracleMode;
    }

    public int[] getDigits() {
        return digits;
    }

    public int getLength() {
        return length;
    }

    public int getSign() {
        return sign;
    }

    public long getExponent() {
        return exponent;
    }

    public BigDecimal getValue() {
        return value;
    }
}
