/*
 * JAXB mapping of a named project whose Package children sit in a field named _package, since
 * package is a Java keyword; the name is an XML attribute.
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
@XmlType(name = "Project", propOrder = {
    "_package"
})
public class Project {

    @XmlElement(name = "Package", required = true)
    protected List<Package> _package;
    @XmlAttribute(name = "name")
    protected String name;

    // Lazily creates the list, so it is never null; the manager appends new packages and removes
    // empty ones through this returned reference.
    public List<Package> getPackage() {
        if (_package == null) {
            _package = new ArrayList<Package>();
        }
        return this._package;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

}
