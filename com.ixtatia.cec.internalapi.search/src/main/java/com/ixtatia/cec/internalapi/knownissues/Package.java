/*
 * JAXB mapping of a named package holding Resource children, written as a name attribute followed
 * by repeated Resource elements.
 */
package com.ixtatia.cec.internalapi.knownissues;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Package", propOrder = {
    "resource"
})
public class Package {

    @XmlElement(name = "Resource", required = true)
    protected List<Resource> resource;
    @XmlAttribute(name = "name")
    protected String name;

    // Lazily creates the list so it is never null; the manager adds to it and removes from it
    // through this live reference, and drops a package whose list becomes empty.
    public List<Resource> getResource() {
        if (resource == null) {
            resource = new ArrayList<Resource>();
        }
        return this.resource;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }
}
