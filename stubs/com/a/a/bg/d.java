package com.a.a.bg;

import java.io.IOException;

import com.a.a.bu.b;
import com.a.a.bu.c;
import com.a.a.bu.h;

/**
 * Stand-in for MIDP's Connector (obfuscated name) and the SMS billing behind it. Billing is not
 * rebuilt: every send fails with an IOException, the unpaid answer, and nothing passes it.
 */
public class d {
    /** open(url): an SMS connection whose sends all fail. */
    public static Object ck(String url) {
        return new c() {
            public b cZ(String type) {
                return new h() {
                    public void setAddress(String address) {
                    }

                    public void dh(String text) {
                    }
                };
            }

            public void a(b message) throws IOException {
                throw new IOException("SMS is not sent here: unpaid");
            }

            public void close() {
            }
        };
    }
}
