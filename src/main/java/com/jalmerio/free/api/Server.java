/*
 * Holds one server's id, name, address, country and supported protocol set; each Protocol carries
 * a fixed integer flag, 1 for PPTP and 2 for IKEV2.
 */
package com.jalmerio.free.api;

import java.util.EnumSet;

public class Server {
	public int id;
	public String name;
	public String address;
	public String country;
	public EnumSet<Protocol> protocols;

	public boolean supports(Protocol v) {
		return protocols.contains(v);
	}

	public enum Protocol {
		PPTP(1),IKEV2(2);

		public int getFlag() {
			return flag;
		}

		private final int flag;

		Protocol(int flag) {
			this.flag = flag;
		}

	}

	public Server() {
	}

	public Server(String address, String name, String country) {
        this.address = address;
        this.name = name;
        this.country = country;
	}
}
