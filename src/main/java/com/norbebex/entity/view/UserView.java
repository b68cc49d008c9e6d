/*
 * Holds a user's profile data for the web layer and converts it to and from JSON. It can wrap a
 * User: curp, birth country and register date are copied into that user, and the key falls back to
 * the user's key. setFromJSON reads a JSON object into the fields, and getJSON writes them back.
 * The age text is built from the birth date using Joda-Time periods and Spanish-language
 * formatters.
 */
package com.norbebex.entity.view;

import com.norbebex.entity.Phone;
import com.norbebex.entity.User;
import com.norbebex.enums.Genre;
import com.norbebex.enums.UserField;
import com.norbebex.utils.DateHelper;

import java.beans.PropertyEditorSupport;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.Months;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.Years;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.lang.Nullable;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;

public class UserView<U extends User> {

    private static final Logger logger = Logger.getLogger(UserView.class.getName());
    protected String name;
    protected String lastF;
    protected String lastM;
    @Value("#{new Double('patientView.age')}")
    protected double age;
    protected String picUrl;
    protected String bk;
    protected String key;
    protected String mail;
    protected String cmail;
    @Nullable
    protected Genre genre;
    @DateTimeFormat(pattern = "dd/MM/yyyy")
    protected Date birthDate;
    /**
     * The list starts empty, so getJSON can call isEmpty on it without a null check, unless
     * setPhones later replaces it with null.
     */
    protected List<Phone> phones = new ArrayList<Phone>();
    protected Date registerDate;
    /**
     * When this is set, setCurp, setBirthCountry and setRegisterDate also write to it, and getCurp
     * and getBirthCountry read from it instead of the local fields.
     */
    protected U user;
    protected String birthCountry;
    protected String curp;
    /**
     * printZeroNever leaves out any zero field, and a separator is printed only between two
     * printed fields. A period of 1 year, 0 months and 3 days prints as "1 año 3 días".
     */
    private static final PeriodFormatter dateFormatFull = new PeriodFormatterBuilder().appendYears().appendSuffix(" año", " años")
            .appendSeparator(" ").appendMonths().appendSuffix(" mes", " meses").appendSeparator(" ")
            .appendDays().appendSuffix(" día", " días").appendSeparator(" ")
            .appendHours().appendSuffix(" hora", " horas").printZeroNever().toFormatter();

    private static final PeriodFormatter dateFormat = new PeriodFormatterBuilder().appendYears().appendSuffix(" año", " años")
            .appendSeparator(" ").appendMonths().appendSuffix(" mes", " meses").appendSeparator(" ")
            .appendDays().appendSuffix(" día", " días").appendSeparator(" ")
            .printZeroNever().toFormatter();

    private static final PeriodFormatter dateFormatMin = new PeriodFormatterBuilder().appendYears().appendSuffix(" año", " años")
            .appendSeparator(" ").appendMonths().appendSuffix(" mes", " meses").appendSeparator(" ").printZeroNever().toFormatter();
    
    private static final PeriodFormatter dateFormatYears = new PeriodFormatterBuilder().appendYears().appendSuffix(" año", " años")            
            .printZeroNever().toFormatter();   
    
    private static final PeriodFormatter dateFormatMonths = new PeriodFormatterBuilder().appendMonths().appendSuffix(" mes", " meses").printZeroNever().toFormatter();
    
    
    
    public UserView() {
    }

    /**
     * The user is assigned before setFromJSON runs, so the register date, curp and birth country
     * read from the JSON also reach that user.
     */
    public UserView(JSONObject json, U u) {
        this();
        this.user = u;
        setFromJSON(json);
    }

    public void setFromJSON(JSONObject json) {
        // Each optX call returns the current field value when the key is absent, so a partial JSON
        // object only overwrites the keys it contains.
        age = json.optDouble(UserField.AGE.getName(), age);
        lastF = json.optString(UserField.LAST_F.getName(), lastF);
        lastM = json.optString(UserField.LAST_M.getName(), lastM);
        name = json.optString(UserField.NAME.getName(), name);
        picUrl = json.optString(UserField.PIC.getName(), picUrl);
        key = json.optString(UserField.KEY.getName(), key);
        // Like the fields above, a missing key keeps the held bk.
        if (json.has(UserField.BK.getName())) {
            bk = json.optString(UserField.BK.getName(), bk);
        }
        mail = json.optString(UserField.MAIL.getName(), mail);
        cmail = json.optString(UserField.CMAIL.getName(), cmail);
        // A missing key with a null registerDate falls back to 0, so the field ends up as the
        // epoch Date and is never null after this call.
        this.registerDate = new Date(json.optLong(UserField.REGISTERDATE.getName(), registerDate != null ? registerDate.getTime() : 0));
        if (user != null) {
            user.setRegisterDate(registerDate);
        }

        if (json.has(User.Field.CURP.getName())) {
            setCurp(json.optString(User.Field.CURP.getName()));
        }

        if (json.has(User.Field.BIRTH_COUNTRY.getName())) {
            setBirthCountry(json.optString(User.Field.BIRTH_COUNTRY.getName()));
        }

        // Unlike the other fields, a missing birthdate key clears any held birth date to null.
        if (json.has(UserField.BIRTHDATE.getName())) {
            this.birthDate = new Date(json.optLong(UserField.BIRTHDATE.getName(), birthDate != null ? birthDate.getTime() : 0));
        } else {
            this.birthDate = null;
        }
        // Genre.valueOf throws IllegalArgumentException for a name that matches no constant, and
        // nothing here catches it.
        genre = (json.has(UserField.GENRE.getName()) ? Genre.valueOf(json.optString(UserField.GENRE.getName())) : genre);

        if (json.has(UserField.PHONE_NUMBERS.getName())) {
            // The list is cleared before parsing, so if a malformed entry throws midway, only the
            // phones read before it remain.
            this.phones.clear();
            try {
                JSONArray pa = json.getJSONArray(UserField.PHONE_NUMBERS.getName());
                for (int i = 0; i < pa.length(); i++) {
                    this.phones.add(new Phone(pa.getJSONObject(i)));
                }
            } catch (JSONException ex) {
                //no deberia llegar aqui;
                logger.log(Level.WARNING, "Error al leer los teléfonos", ex);
            }
        }

    }

    public String getCurp() {
        if(user!=null) return user.getCurp();
        return curp;
    }

    public String getBirthCountry() {
        if(user!=null)return user.getBirthCountry();
        return birthCountry;
    }

    public void setBirthCountry(String nacionalidad) {
        if(user!=null)user.setBirthCountry(nacionalidad);
        this.birthCountry = nacionalidad;
    }

    public void setCurp(String curp) {
        if(user!=null)user.setCurp(curp);
        this.curp = curp;
    }

    public Date getRegisterDate() {
        // This copies the local date into the user only when the user has none, so an existing
        // user date is never overwritten here.
        if(user!=null&&user.getRegisterDate()==null){
            user.setRegisterDate(registerDate);
        }
        return registerDate;
    }

    public void setRegisterDate(Date registerDate) {
        this.registerDate = registerDate;
        if(user!=null)user.setRegisterDate(registerDate);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLastF() {
        return lastF;
    }

    public void setLastF(String lastF) {
        this.lastF = lastF;
    }

    public String getLastM() {
        return lastM;
    }

    public void setLastM(String lastM) {
        this.lastM = lastM;
    }

    public String getShortAge() {
        StringBuilder ageString = new StringBuilder();
        if (birthDate != null) {
            try {
                DateTime bd = new DateTime(birthDate);
                DateTime now = new DateTime();
                // Example: born 14 months ago, the period is 1 year 2 months, and this prints "1
                // año". At 5 months it prints "5 meses". Under one month it prints "", because
                // zero fields are never printed.
                Period period = new Period(bd, now, PeriodType.yearMonthDay());
                if(period.getYears()>=1)
                    ageString.append(dateFormatYears.print(period));
                else
                    ageString.append(dateFormatMonths.print(period));
            } catch (Exception ex) {                
                logger.log(Level.WARNING, "Error al calcular la edad", ex);
            }
        }
        return ageString.toString();
    }

    public String getFullAge() {
        StringBuilder ageString = new StringBuilder();
        if (birthDate != null) {
            try {
                // The birth moment is moved to the start of its day and now to the end of today,
                // so the current day counts as elapsed. The yearMonthDay type then drops the
                // hours.
                DateTime bd = new DateTime(birthDate).withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0);
                DateTime now = new DateTime().withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59);
                Period period = new Period(bd, now, PeriodType.yearMonthDay());
                logger.log(Level.INFO, ">> Calculando fecha de nacimiento desde {0} a {1} ({2})", 
                        new Object[]{bd, now, dateFormatFull.print(period)});
                // Example: 7 years, 1 month and 3 days prints "7 años 1 mes" with the days
                // dropped. 3 years, 2 months and 5 days prints "3 años 2 meses 5 días".
                if (period.getYears() >= 5) {
                    ageString.append(dateFormatMin.print(period));
                } else if (period.getYears() < 1) {
                    ageString.append(dateFormatFull.print(period));
                } else {
                    ageString.append(dateFormat.print(period));
                }
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Error al calcular la edad", ex);
            }
        }
        return ageString.toString();
    }

    @InitBinder
    protected void initBinder(WebDataBinder binder) {
        // Any text bound to the "age" property is converted to 0.0, whatever the submitted text
        // is.
        binder.registerCustomEditor(Double.class, "age", new PropertyEditorSupport() {
            @Override
            public void setAsText(String text) throws IllegalArgumentException {
                setValue(0.0);
            }

            @Override
            public void setValue(Object value) {
                super.setValue(value);
            }
        });
    }

    public double getAge() {
        return age;
    }

    public void setAge(double age) {
        this.age = age;
    }

    public String getPicUrl() {
        // This rewrites the stored field itself, not just the returned value, so after the first
        // call the field holds the https form.
        if(picUrl!=null&&picUrl.startsWith("http:"))picUrl=picUrl.replace("http:", "https:");
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public String getKey() {
        // The order is the local key, then the wrapped user's key string, then "", so this getter
        // never returns null.
        return key != null ? key : (user != null && user.getKey() != null ? user.getKey().getString() : "");
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public void setCmail(String cmail) {
        this.cmail = cmail;
    }

    public String getCmail() {
        return cmail != null ? cmail : "";
    }

    public Genre getGenre() {
        return genre;
    }

    public void setGenre(Genre genre) {
        this.genre = genre;
    }

    public Date getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(Date bd) {
        this.birthDate = bd;
        if (bd != null) {
            try {
                // The date is formatted as day/month/year text and passed to DateHelper.parse. If
                // that throws, the date assigned on the first line is kept unchanged.
                this.birthDate = DateHelper.parse(new SimpleDateFormat("dd/MM/yyyy").format(bd));
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Error reinterpretando la fecha de nacimiento", ex);
            }
        }
    }

    public List<Phone> getPhones() {
        return phones;
    }

    public void setPhones(List<Phone> phones) {
        this.phones = phones;
    }

    public U getUser() {
        return user;
    }

    public String getBk() {
        return bk;
    }

    public void setBk(String bk) {
        this.bk = bk;
    }

    public void setUser(U user) {
        this.user = user;
        // The key is refreshed only for a user that has an id. If reading it fails, the warning is
        // logged and the previous key stays.
        if (user != null && user.getId() != null) {
            try {
                key = user.getKey().getString();
            } catch (Exception ex) {
                logger.log(Level.WARNING, "No se pudo recuperar la llave del usuario", ex);
            }
        }
    }

    public String getFullName() {
        StringBuilder sb = new StringBuilder();
        // Each part is followed by a space except lastM, so with only name "Ana" set the result is
        // "Ana ". trimToSize only shrinks the buffer's capacity and does not trim text.
        if (name != null) {
            sb.append(name).append(" ");
        }
        if (lastF != null) {
            sb.append(lastF).append(" ");
        }
        if (lastM != null) {
            sb.append(lastM);
        }
        sb.trimToSize();
        return sb.toString();
    }

    /**
     * Utilizado para ignorar los datos recibidos y recalcular la edad.
     */
    public void forceAgeCalculation() {
        // Without a birth date, age keeps whatever value it already held.
        if(birthDate!=null){
        try{
            LocalDate birthdate = new LocalDate(birthDate.getTime());
            LocalDate now = new LocalDate();
            this.age = Years.yearsBetween(birthdate, now).getYears();
            if(age==0){
                // Ages under one year become a fraction of a year: 6 whole months gives 6/12 =
                // 0.5. Under one month it stays 0.
                this.age = (double)Months.monthsBetween(birthdate, now).getMonths()/12d;
            }
        }catch(Exception ex){
            logger.log(Level.WARNING, "Error al calcular la edad", ex);
        }
        }
    }

    public JSONObject getJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put(UserField.LAST_F.getName(), lastF);
            json.put(UserField.LAST_M.getName(), lastM);
            json.put(UserField.NAME.getName(), name);
            json.put(UserField.PIC.getName(), picUrl);
            json.put(UserField.MAIL.getName(), mail);
            json.put(UserField.CMAIL.getName(), cmail);
            json.put(UserField.GENRE.getName(), genre);
            json.put(UserField.KEY.getName(), key);
            // bk is written only when it holds non-whitespace text, so a blank bk produces no key
            // at all.
            if (bk != null && !bk.trim().isEmpty()) {
                json.put(UserField.BK.getName(), bk);
            }
            if (registerDate != null) {
                json.put(UserField.REGISTERDATE.getName(), registerDate.getTime());
            }
            if (!phones.isEmpty()) {
                for (Phone p : phones) {
                    // JSONObject.append creates an array under the key on the first call and adds
                    // to it afterwards, so the phones come out as an array.
                    json.append(UserField.PHONE_NUMBERS.getName(), p.getJSON());
                }
            }
            // age and fullAge are written only along with a birth date. Otherwise neither key
            // appears.
            if (birthDate != null) {
                json.put(UserField.BIRTHDATE.getName(), birthDate.getTime());
                json.put(UserField.AGE.getName(), age);
                json.put(UserField.FULL_AGE.getName(), getFullAge());
            }
            if (user != null) {
                json.put(UserField.OUID.getName(), user.getOuid());
                json.put(UserField.USER.getName(), user.getJSON());
            }
            if(birthCountry!=null){                
                // These two values come from the local fields, not from getBirthCountry or
                // getCurp, so a value held only by the wrapped user is not written.
                json.put(User.Field.BIRTH_COUNTRY.getName(),birthCountry);
            }
            if(curp!=null){
                json.put(User.Field.CURP.getName(),curp);
            }
        } catch (Exception ex) {
            // A failure partway through is logged, and the partly filled object is still returned.
            logger.log(Level.WARNING, "Error al construir el JSON", ex);
        }
        return json;
    }
}
