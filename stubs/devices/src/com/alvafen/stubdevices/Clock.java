// Mesh devices stand-in: a device's clock (date, time, the time keeper's RTC) and its time tables (sunrise/sunset by month, daylight saving).
package com.alvafen.stubdevices;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.List;

final class Clock {

    /** Years on the wire count from this one. */
    static final int BASE_YEAR = 2000;
    /** Daylight-saving entries a time keeper holds. */
    static final int DST_ENTRIES = 10;

    private Clock() {
    }

    static boolean answer(MeshDevices.Device d, Request r, List<MeshDevices.Answer> out) {
        DeviceState s = d.state;
        switch (r.noun) {
            case Request.DATE:
            case Request.RTC_DATE:
                if (r.verb == Request.WRITE) {
                    // [year - 2000, month, day]
                    r.ack(d, setDate(s, r.u(0), r.u(1), r.u(2)) ? Request.OK : Request.FAIL, out);
                } else if (r.verb == Request.READ) {
                    LocalDateTime now = now(s);
                    out.add(d.says(r.reply(now.getYear() - BASE_YEAR, now.getMonthValue(), now.getDayOfMonth())));
                }
                return true;
            case Request.TIME:
            case Request.RTC_TIME:
                if (r.verb == Request.WRITE) {
                    // [hour, minute, second, (time zone sign, time zone)]
                    boolean ok = setTime(s, r.u(0), r.u(1), r.u(2));
                    if (ok && r.noun == Request.TIME) {
                        s.clock.timeZoneSign = r.u(3);
                        s.clock.timeZone = r.u(4);
                    }
                    r.ack(d, ok ? Request.OK : Request.FAIL, out);
                } else if (r.verb == Request.READ) {
                    LocalDateTime now = now(s);
                    out.add(d.says(r.reply(now.getHour(), now.getMinute(), now.getSecond(),
                        s.clock.timeZoneSign, s.clock.timeZone)));
                }
                return true;
            case Request.SUNRISE_SUNSET:
            case Request.RTC_SUN_RISE_SET_TABLE:
                if (r.verb == Request.INSERT) {
                    // [month, sunrise hour, minute, sunset hour, minute]
                    int month = r.u(0);
                    if (month < 1 || month > 12) {
                        r.ack(d, Request.FAIL, out);
                    } else {
                        (r.noun == Request.SUNRISE_SUNSET ? s.sunTable : s.rtcSunTable).put(month, r.ints(1, 4));
                        r.ack(d, Request.OK, out);
                    }
                } else if (r.verb == Request.TRUNCATE) {
                    (r.noun == Request.SUNRISE_SUNSET ? s.sunTable : s.rtcSunTable).clear();
                    r.ack(d, Request.OK, out);
                }
                return true;
            case Request.RTC_DAYLIGHT_SAVING_TIME_TABLE:
                // [index, year, month, day, hour] then [index+32, minute, hour after, minute after, flag]
                Rows.answer(d, r, s.dstTable, DST_ENTRIES, 2, 0, out);
                return true;
            default:
                return false;
        }
    }

    /** The ping's clock flags: 0 neither date nor time set, 1 date unset, 2 time unset, 3 both set. */
    static int flags(DeviceState s) {
        if (s.clock.dateSet && s.clock.timeSet) {
            return 3;
        }
        if (s.clock.timeSet) {
            return 1;
        }
        return s.clock.dateSet ? 2 : 0;
    }

    /** The clock runs on from what it was set to. */
    static LocalDateTime now(DeviceState s) {
        long elapsed = (System.currentTimeMillis() - s.clock.setAt) / 1000L;
        return LocalDateTime.ofEpochSecond(s.clock.setTo + elapsed, 0, ZoneOffset.UTC);
    }

    private static void set(DeviceState s, LocalDateTime to) {
        s.clock.setTo = to.toEpochSecond(ZoneOffset.UTC);
        s.clock.setAt = System.currentTimeMillis();
    }

    private static boolean setDate(DeviceState s, int year, int month, int day) {
        try {
            set(s, LocalDate.of(BASE_YEAR + year, month, day).atTime(now(s).toLocalTime()));
            s.clock.dateSet = true;
            return true;
        } catch (DateTimeException e) {
            return false;
        }
    }

    private static boolean setTime(DeviceState s, int hour, int minute, int second) {
        try {
            set(s, now(s).toLocalDate().atTime(LocalTime.of(hour, minute, second)));
            s.clock.timeSet = true;
            return true;
        } catch (DateTimeException e) {
            return false;
        }
    }
}
