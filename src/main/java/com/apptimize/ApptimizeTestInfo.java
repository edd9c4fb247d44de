/*
 * Holds a read-only snapshot of one test enrollment: the package builds it with every value at
 * once, and the public getters hand those values back unchanged, so nothing here computes or
 * changes state.
 */
package com.apptimize;

import java.util.Date;

/**
 * What the SDK knows about one test this user is enrolled in.
 */
public class ApptimizeTestInfo
{
    private final String testName;
    private final Long enrolledVariantId;
    private final String enrolledVariantName;
    private final Long testId;
    private final Date testStartedDate;
    private final Date testEnrolledDate;
    /**
     * Kept as a primitive, so it is never null, unlike participationCount, which callers must
     * check for null.
     */
    private final boolean participated;
    private final Long revision;
    /**
     * A primitive int, so an absent sequence cannot be expressed and reads as whatever the
     * constructor received.
     */
    private final int sequence;
    private final Integer participationCount;

    ApptimizeTestInfo(String testName, Long enrolledVariantId, String enrolledVariantName, Long testId,
                      Date testStartedDate, Date testEnrolledDate, boolean participated, Long revision,
                      int sequence, Integer participationCount)
    {
        this.testName = testName;
        this.enrolledVariantId = enrolledVariantId;
        this.enrolledVariantName = enrolledVariantName;
        this.testId = testId;
        this.testStartedDate = testStartedDate;
        this.testEnrolledDate = testEnrolledDate;
        this.participated = participated;
        this.revision = revision;
        this.sequence = sequence;
        this.participationCount = participationCount;
    }

    public String getTestName()
    {
        return testName;
    }

    public Long getEnrolledVariantId()
    {
        return enrolledVariantId;
    }

    public String getEnrolledVariantName()
    {
        return enrolledVariantName;
    }

    public Long getTestId()
    {
        return testId;
    }

    public Date getTestStartedDate()
    {
        return testStartedDate;
    }

    public Date getTestEnrolledDate()
    {
        return testEnrolledDate;
    }

    public boolean userHasParticipated()
    {
        return participated;
    }

    public Long getRevision()
    {
        return revision;
    }

    public int getSequence()
    {
        return sequence;
    }

    public Integer getParticipationCount()
    {
        return participationCount;
    }

    @Override
    public String toString()
    {
        // Joins five fields with single spaces, and a null field prints as "null"; name
        // "Checkout", test id 12, variant "Blue", variant id 34 and participated true give
        // "Checkout 12 Blue 34 true".
        return testName + ' ' + testId + ' ' + enrolledVariantName + ' ' + enrolledVariantId + ' ' + participated;
    }
}
