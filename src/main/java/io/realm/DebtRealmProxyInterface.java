/*
 * Declares getter and setter pairs for a debt entry: invoice number, amount as a double, client id
 * and name, a user's full name and a Date.
 */
package io.realm;

import java.util.Date;

public interface DebtRealmProxyInterface {
public int realmGet$id();
public void realmSet$id(int value);
public String realmGet$invoiceNo();
public void realmSet$invoiceNo(String value);
public double realmGet$debt();
public void realmSet$debt(double value);
public String realmGet$clientName();
public void realmSet$clientName(String value);
public Date realmGet$sortDate();
public void realmSet$sortDate(Date value);
public int realmGet$clientId();
public void realmSet$clientId(int value);
public String realmGet$userFullname();
public void realmSet$userFullname(String value);
}
