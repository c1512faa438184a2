/**
 * Places every JAXB-mapped type in this package into the cecIntlAPIPref schema namespace.
 */
@XmlSchema(namespace = "http://www.example.org/cecIntlAPIPref/")
package com.ixtatia.cec.internalapi.knownissues;

import javax.xml.bind.annotation.XmlSchema;
