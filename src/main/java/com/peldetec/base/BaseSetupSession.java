/*
 * Tracks a step-by-step base setup: the step it is waiting for, the part being configured, a
 * running slot count and the BaseData being filled. It only stores this state; callers advance the
 * step with setCurrentStep. The step order goes through parts 1 to 6, then barrier, lever and
 * holograms. Only parts 1, 3 and 5 have a slots step, and part 1 has no upgrade step.
 */
package com.peldetec.base;

public class BaseSetupSession {
    /**
     * Kept apart from baseData; setBaseName does not change the name inside baseData.
     */
    private String baseName;
    private final BaseData baseData;
    private Step currentStep;
    private int currentPart;
    private int currentSlotCount;
    /**
     * Set to 8 in the constructor, with no setter.
     */
    private final int slotsPerPart;

    public enum Step {
        WAITING_NAME,
        WAITING_PART1_POS1,
        WAITING_PART1_POS2,
        WAITING_PART1_SLOTS,
        WAITING_PART2_POS1,
        WAITING_PART2_POS2,
        WAITING_PART2_UPGRADE,
        WAITING_PART3_POS1,
        WAITING_PART3_POS2,
        WAITING_PART3_SLOTS,
        WAITING_PART3_UPGRADE,
        WAITING_PART4_POS1,
        WAITING_PART4_POS2,
        WAITING_PART4_UPGRADE,
        WAITING_PART5_POS1,
        WAITING_PART5_POS2,
        WAITING_PART5_SLOTS,
        WAITING_PART5_UPGRADE,
        WAITING_PART6_POS1,
        WAITING_PART6_POS2,
        WAITING_PART6_UPGRADE,
        WAITING_BARRIER_POS1,
        WAITING_BARRIER_POS2,
        WAITING_LEVER_LOCATION,
        WAITING_OWNER_HOLOGRAM,
        WAITING_MONEY_HOLOGRAM,
        WAITING_HEAD_HOLOGRAM,
        COMPLETE
    }

    public BaseSetupSession() {
        this.baseData = new BaseData("");
        this.currentStep = Step.WAITING_NAME;
        this.currentPart = 1;
        this.currentSlotCount = 0;
        this.slotsPerPart = 8;
    }

    public String getBaseName() {
        return baseName;
    }

    public void setBaseName(String baseName) {
        this.baseName = baseName;
    }

    public BaseData getBaseData() {
        return baseData;
    }

    public Step getCurrentStep() {
        return currentStep;
    }

    public void setCurrentStep(Step currentStep) {
        this.currentStep = currentStep;
    }

    public int getCurrentPart() {
        return currentPart;
    }

    public void setCurrentPart(int currentPart) {
        this.currentPart = currentPart;
    }

    public int getCurrentSlotCount() {
        return currentSlotCount;
    }

    /**
     * There is no upper bound here; comparing the count with getSlotsPerPart is left to callers.
     */
    public void incrementSlotCount() {
        this.currentSlotCount++;
    }

    public void resetSlotCount() {
        this.currentSlotCount = 0;
    }

    public int getSlotsPerPart() {
        return slotsPerPart;
    }

    /**
     * Judged by the step alone, without checking whether each part is complete.
     */
    public boolean isComplete() {
        return currentStep == Step.COMPLETE;
    }
}
