/*
 * Holds one visit's details and carries them between Android components as a Parcelable.
 * writeToParcel flattens the visit into strings and one long in a fixed order. CREATOR reads them
 * back in that same order and rebuilds the nested VisitType, Provider, Department and Copay.
 * Provider and department may be null and come back as null; the visit type, date, time zone and
 * copay must be present to be written.
 */
package epic.mychart.android.library.appointments.Models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.util.Date;
import java.util.TimeZone;

import epic.mychart.android.library.R;
import epic.mychart.android.library.sharedmodel.Department;

/**
 * A visit: what kind, when (in the time zone of its place), with whom, where, and its copay. The server knows it by
 * its DAT.
 */
public class Appointment implements Parcelable {

    public static class VisitType {
        private final String name;

        public VisitType(String name) {
            this.name = name;
        }

        /**
         * The visit type's name, or a plain "Visit" when it has none.
         */
        public String getDisplayName(Context context) {
            // A null or empty name falls back to the default visit-type string; a null name read
            // back from a parcel also lands here.
            return name == null || name.isEmpty() ? context.getString(R.string.wp_appointments_defaultvisittype) : name;
        }
    }

    public static class Provider {
        private final String name;

        public Provider(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public static class Copay {
        private final BigDecimal amount;

        public Copay(BigDecimal amount) {
            this.amount = amount;
        }

        public BigDecimal getAmount() {
            return amount;
        }
    }

    private final String dat;
    private final VisitType visitType;
    private final Date date;
    private final TimeZone timeZone;
    private final Provider provider;
    private final Department department;
    private final Copay copay;

    public Appointment(String dat, VisitType visitType, Date date, TimeZone timeZone, Provider provider,
                       Department department, Copay copay) {
        this.dat = dat;
        this.visitType = visitType;
        this.date = date;
        this.timeZone = timeZone;
        this.provider = provider;
        this.department = department;
        this.copay = copay;
    }

    public String getDat() {
        return dat;
    }

    public VisitType getVisitType() {
        return visitType;
    }

    public Date getDate() {
        return date;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public Provider getProvider() {
        return provider;
    }

    public Department getDepartment() {
        return department;
    }

    public Copay getCopay() {
        return copay;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(dat);
        dest.writeString(visitType.name);
        // The date is written as epoch milliseconds and rebuilt with new Date(long), so the same
        // instant comes back.
        dest.writeLong(date.getTime());
        // Only the zone's ID is written, and TimeZone.getTimeZone maps that ID back to the zone.
        dest.writeString(timeZone.getID());
        dest.writeString(provider != null ? provider.getName() : null);
        // Only the department's name goes into the parcel, and the reader rebuilds the department
        // from that name alone.
        dest.writeString(department != null ? department.getName() : null);
        // toPlainString writes the amount without an exponent, so new BigDecimal reads the same
        // value back; for example, 25.00 stays 25.00.
        dest.writeString(copay.getAmount().toPlainString());
    }

    public static final Creator<Appointment> CREATOR = new Creator<Appointment>() {
        @Override
        public Appointment createFromParcel(Parcel in) {
            // The reads follow the write order exactly; changing one side without the other shifts
            // every later field.
            String dat = in.readString();
            VisitType visitType = new VisitType(in.readString());
            Date date = new Date(in.readLong());
            TimeZone timeZone = TimeZone.getTimeZone(in.readString());
            String provider = in.readString();
            String department = in.readString();
            // The copay string was written last, so reading it inline here, after the locals
            // above, keeps the order.
            return new Appointment(dat, visitType, date, timeZone, provider != null ? new Provider(provider) : null,
                    department != null ? new Department(department) : null,
                    new Copay(new BigDecimal(in.readString())));
        }

        @Override
        public Appointment[] newArray(int size) {
            return new Appointment[size];
        }
    };
}
