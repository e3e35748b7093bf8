/*
 * Stand-in for the maker's XML security loader, which can't be had: hands on to Apache Santuario.
 */
package kz.gov.quaberex.kalkan.xmldsig;

import org.apache.xml.security.Init;

public class KncaXS {

    public static void loadXMLSecurity() {
        Init.init();
    }
}
