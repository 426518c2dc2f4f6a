package com.weltetra.domain.propertiesknowledge;

import com.weltetra.common.SiteException;

/**
 * This class represents operator types allowed in AR
 */
public class OperandType implements Cloneable {

    // Constants:

    public final static short c_OPTYPE_VL = 1;
    public final static short c_OPTYPE_RM = 2;
    public final static short c_OPTYPE_RH = 3;
    public final static short c_OPTYPE_RD = 4;
    public final static short c_OPTYPE_DA = 5;
    public final static short c_OPTYPE_DP = 6;
    /**
     * The range check relies on the types being the contiguous values 1 to 6. A new type outside
     * them needs c_MAX_TYPE moved.
     */
    public final static short c_MIN_TYPE = c_OPTYPE_VL;
    public final static short c_MAX_TYPE = c_OPTYPE_DP;

    private static final String c_VALUE = "Value";
    private static final String c_RATE = "Rate";
    private static final String c_DELTA = "Delta";

    // Properties:

    private short _type = 0;

    // Public:

    /**
     * Constructor
     *
     * @param i_type Operand type
     */
    public OperandType(short i_type) throws SiteException {

        // The field default 0 and anything outside 1..6 never survive construction.
        if (i_type < c_MIN_TYPE || i_type > c_MAX_TYPE)
            throw new ARConstOutOfBoundsException();

        _type = i_type;
    }

    /**
     * Compare this object to another one
     *
     * @param obj The object to compare with
     * @return True in case of equals
     */
    @Override
    public boolean equals(Object obj) {

        // Also rejects null.
        if (!(obj instanceof OperandType))
            return false;

        OperandType other = (OperandType) obj;

        return _type == other._type;
    }

    /**
     * @return OpType
     */
    protected short get_type() {
        return _type;
    }

    /**
     * Converts operation type to string
     *
     * @return operation type as a string
     */

    public String toString() {

        String result = null;

        switch (_type) {
            case c_OPTYPE_VL:
                result = c_VALUE;
                break;

            case c_OPTYPE_DA:
                result = "Delta(absolute)";
                break;

            case c_OPTYPE_DP:
                result = "Delta(in percents)";
                break;

            case c_OPTYPE_RD:
                result = c_RATE + "/[day]";
                break;

            case c_OPTYPE_RH:
                result = c_RATE + "/[hour]";
                break;

            case c_OPTYPE_RM:
                result = c_RATE + "/[min]";
                break;

            // Unreachable, since _type is set only in the constructor, which rejects values
            // outside 1..6.
            default:
                result = c_VALUE;
        }
        return result;
    }

    /**
     * Checks whether the operand represents any constant rate value
     *
     * @return True in case of the operand represents constant rate value
     */
    public boolean isRate() {

        boolean result = false;

        // Relies on RM, RH and RD being the contiguous values 2 to 4. isDelta likewise relies on
        // DA and DP being 5 and 6.
        if (_type >= c_OPTYPE_RM && _type <= c_OPTYPE_RD)
            result = true;

        return result;
    }

    /**
     * Checks whether the operand perform delta operation
     *
     * @return True in case of delta operands
     */
    public boolean isDelta() {

        return _type >= c_OPTYPE_DA && _type <= c_OPTYPE_DP;
    }

    /**
     * Calculates normalized time interval for rate operations
     *
     * @return Normalized interval
     */

    protected long getDevisionBase() {

        // Milliseconds per minute, hour and day: 60,000, 3,600,000 and 86,400,000. These are
        // computed in int, and the largest fits without overflow. Delta in percents divides by
        // 100. Value and absolute delta keep 1.
        long dev = 1;

        switch (_type) {
            case c_OPTYPE_RM:
                dev = 60 * 1000;
                break;

            case c_OPTYPE_RH:
                dev = 60 * 60 * 1000;
                break;

            case c_OPTYPE_RD:
                dev = 24 * 60 * 60 * 1000;
                break;

            case c_OPTYPE_DP:
                dev = 100;
                break;
        }

        return dev;
    }

    /**
     * Clone object
     */
    protected OperandType clone() throws CloneNotSupportedException {
        return (OperandType) super.clone();
    }

}
