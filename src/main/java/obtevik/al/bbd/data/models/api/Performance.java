/*
 * Plain, read-only set of twelve doubles that pair income with debt for today, yesterday, the
 * week, the month, this year and last year; nothing is computed here, and each value stays 0.0
 * unless filled from outside.
 */
package obtevik.al.bbd.data.models.api;

public class Performance {

    /**
     * Each period has exactly one income field and one debt field, and each is read through the
     * getter of the matching name.
     */
    private double incomeToday;
    private double debtToday;
    private double incomeYesterday;
    private double debtYesterday;
    private double incomeWeekly;
    private double debtWeekly;
    private double incomeMonthly;
    private double debtMonthly;
    /**
     * The yearly fields are declared with both income values first and then both debt values,
     * unlike the alternating order above; this does not matter when fields are read by name.
     */
    private double incomeYearly;
    private double incomeLastYear;
    private double debtYearly;
    private double debtLastYear;

    public double getIncomeToday() {
        return incomeToday;
    }

    public double getDebtToday() {
        return debtToday;
    }

    public double getIncomeYesterday() {
        return incomeYesterday;
    }

    public double getDebtYesterday() {
        return debtYesterday;
    }

    public double getIncomeWeekly() {
        return incomeWeekly;
    }

    public double getDebtWeekly() {
        return debtWeekly;
    }

    public double getIncomeMonthly() {
        return incomeMonthly;
    }

    public double getDebtMonthly() {
        return debtMonthly;
    }

    public double getIncomeYearly() {
        return incomeYearly;
    }

    public double getIncomeLastYear() {
        return incomeLastYear;
    }

    public double getDebtYearly() {
        return debtYearly;
    }

    public double getDebtLastYear() {
        return debtLastYear;
    }
}
