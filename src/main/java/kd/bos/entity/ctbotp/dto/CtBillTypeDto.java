package kd.bos.entity.ctbotp.dto;

/** A bill type of a remote entity. */
public class CtBillTypeDto {
    private String number;
    private String name;

    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
