/*
 * Keeps sixteen integer parameter slots addressed by index, with typed accessors over slots 0 to
 * 12 and static range checks for the rev and pit-in limits. Slot 0 is a bit set: bit 0 is the
 * limiter-cut flag and bit 1 the pit-in limiter flag. Slots 13 to 15 are reached only through the
 * index methods. The byte-block and dwell members of DeviceData hold no data here, and EEPROM
 * addresses are formed from base 0x2000.
 */
package com.obtevia.enigma.device.entity;

public class DeviceParameters implements DeviceData{
    private static final int COUNT = 16;
    private static final int IDX_LIMITER_CUT = 0;
    private static final int IDX_REV_LIMIT = 1;
    private static final int IDX_TPS_LOW = 2;
    private static final int IDX_TPS_HIGH = 3;
    private static final int IDX_SUBFULLSWRPM = 4;
    private static final int IDX_SUBFULLSWHIS = 5;
    private static final int IDX_NOREVLIMITHIS = 6;
    private static final int IDX_PIT_IN_LIMIT = 7;
    private static final int IDX_MAP = 8;
    private static final int IDX_IDLE_ADJUST = 9;
    private static final int IDX_VVA_SWITCH = 10;
    private static final int IDX_LOOPBACK_SWITCH = 11;
    private static final int IDX_CLOSEDLOOP_ADJUST = 12;



    /**
     * Slots start as null. getValueWithIndex reads an unset slot as 0, but the typed getters and
     * the bit setters unbox directly, so their slot must be set first.
     */
    private Integer[] parameters = new Integer[COUNT];

    public static int maxRevLimit(){
        return 14000;
    }

    public static int minRevLimit(){
        return 5000;
    }

    public static int maxPitInLimit(){
        return 9000;
    }

    public static int minPitInLimit(){
        return 4000;
    }

    /**
     * Inclusive bounds of 5000 to 14000: 5000 and 14000 pass, while 4999 fails.
     */
    public static boolean isValidRevLimit(int revLimit){
        return revLimit <= maxRevLimit() && revLimit >= minRevLimit();
    }

    /**
     * Same inclusive test, against bounds supplied by the caller.
     */
    public static boolean isValidRevLimit(int revLimit, int max_rev_limit, int min_rev_limit){
        return revLimit <= max_rev_limit && revLimit >= min_rev_limit;
    }

    /**
     * Inclusive bounds of 4000 to 9000.
     */
    public static boolean isValidPitInLimit(int pitInLimit){
        return pitInLimit <= maxPitInLimit() && pitInLimit >= minPitInLimit();
    }

    @Override
    public void setValueWithIndex(Integer val, int index) {
        // The index must be 0 to 15, or the array access throws.
        parameters[index] = val;
    }

    @Override
    public Integer getValueWithIndex(int index) {
        return ((parameters[index] != null) ? parameters[index] : 0);
    }

    @Override
    public int getCount(){
        return COUNT;
    }

    public int getRevLimit() {
        return parameters[IDX_REV_LIMIT];
    }

    public void setRevLimit(int revLimit) {
        this.parameters[IDX_REV_LIMIT] = revLimit;
    }

    public boolean isLimiterCut(){
        return (parameters[IDX_LIMITER_CUT]&0x01) != 0;
    }

    /**
     * Sets or clears only bit 0 and leaves the pit-in bit: a slot value of 3 becomes 2 when cut is
     * false.
     */
    public void setLimiterCut(boolean cut){
        if(cut){
            parameters[IDX_LIMITER_CUT] |= 1;
        } else {
            parameters[IDX_LIMITER_CUT] &= ~1;
        }
    }

    public int getTpsLow(){
        return parameters[IDX_TPS_LOW];
    }

    public void setTpsLow(int tpsLow){
        parameters[IDX_TPS_LOW] = tpsLow;
    }

    public int getTpsHigh(){
        // A stored 0 is reported as the full analog scale MAX_TPS_ANALOG, 4095; any other value is
        // returned as stored.
        return (parameters[IDX_TPS_HIGH] == 0) ? RunningStatusAttribute.MAX_TPS_ANALOG : parameters[IDX_TPS_HIGH];
    }

    public void setTpsHigh(int tpsHigh){
        parameters[IDX_TPS_HIGH] = tpsHigh;
    }

    public boolean isPitInLimitter(){
        return (parameters[IDX_LIMITER_CUT]&0x02) != 0;
    }

    /**
     * Sets or clears bit 1 of the same slot that holds the limiter-cut flag: 1 becomes 3 when
     * turned on.
     */
    public void setPitInLimitter(boolean pitInLimitter){
        if(pitInLimitter){
            parameters[IDX_LIMITER_CUT] |= 2;
        } else {
            parameters[IDX_LIMITER_CUT] &= ~2;
        }
    }

    public int getPitInLimit() {
        return parameters[IDX_PIT_IN_LIMIT];
    }

    public void setPitInLimit(int pitInLimit) {
        this.parameters[IDX_PIT_IN_LIMIT] = pitInLimit;
    }

    public int getMap() {
        return parameters[IDX_MAP];
    }

    public void setMap(int map) {
        this.parameters[IDX_MAP] = map;
    }

    public int getIdleAdjust() {
        return parameters[IDX_IDLE_ADJUST];
    }

    public void setIdleAdjust(int idleAdjust) {
        this.parameters[IDX_IDLE_ADJUST] = idleAdjust;
    }

    public int getVVASwitch() {
        return parameters[IDX_VVA_SWITCH];
    }

    public void setVVASwitch(int vvaSwitch) {
        this.parameters[IDX_VVA_SWITCH] = vvaSwitch;
    }

    public int getLoopbackSwitch() {
        return parameters[IDX_LOOPBACK_SWITCH];
    }

    public void setLoopbackSwitch(int loopbackSwitch) {
        this.parameters[IDX_LOOPBACK_SWITCH] = loopbackSwitch;
    }

    public int getClosedLoopAdjust() {
        return parameters[IDX_CLOSEDLOOP_ADJUST];
    }

    public void setClosedLoopAdjust(int closedLoopAdjust) {
        this.parameters[IDX_CLOSEDLOOP_ADJUST] = closedLoopAdjust;
    }


    /**
     * These three slots have only setters; they are read through getValueWithIndex with indexes 4
     * to 6.
     */
    public void setSubFullSWRpm(int subFullSWRpm){
        parameters[IDX_SUBFULLSWRPM] = subFullSWRpm;
    }

    public void setSubFullSWHis(int subFullSWHis){
        parameters[IDX_SUBFULLSWHIS] = subFullSWHis;
    }
    public void setNoRevLimitHis(int noRevLimitHis){
        parameters[IDX_NOREVLIMITHIS] = noRevLimitHis;
    }

    @Override
    public byte[] getByteValueWithOffset(int offset, int length) {
        return new byte[0];
    }

    @Override
    public void setByteValueWithOffset(byte[] bytes, int offset, int length) {

    }

    @Override
    public int getByteDataCount() {
        return 0;
    }

    @Override
    public Integer getDwellValueWithIndex(int index) {
        return 0;
    }

    @Override
    public void setDwellValueWithIndex(Integer val, int index) {

    }

    @Override
    public int getDwellCount() {
        return 0;
    }

    @Override
    public void prepareWritingToDevice() {

    }

    @Override
    public void prepareVerifyingToDevice() {

    }

    @Override
    public void afterReadingFromDevice() {

    }

    @Override
    public boolean afterVerifyingFromDevice() {
        return true;
    }

    @Override
    public String getDeviceSavedTime() {
        return "";
    }

    @Override
    public String getEEpromAddress(int startingAddress) {
        // Adds the starting address to base 0x2000 and formats it as four hex digits: 0x100 gives
        // "2100".
        return to4HexString(0x2000 + startingAddress);
    }

    /**
     * The short cast keeps the low 16 bits, and the formatter prints a negative short as its
     * unsigned 16-bit value, so the result is always four uppercase digits: 0x12345 gives "2345".
     */
    protected String to4HexString(int value){
        short lowValue = (short) value;
        return String.format("%1$04x",lowValue).toUpperCase();
    }

}
