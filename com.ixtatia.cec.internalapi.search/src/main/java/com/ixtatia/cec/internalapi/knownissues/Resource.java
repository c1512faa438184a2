package com.ixtatia.cec.internalapi.knownissues;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * One resource entry inside a package; its name is an XML attribute.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Resource")
public class Resource {

    /**
     * Field access binds this field directly, and it is written as the name attribute rather than
     * an element.
     */
    @XmlAttribute(name = "name")
    protected String name;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

}
