/*
 * JAXB-mapped root of the known-issues tree: a list of Project elements, each holding Package
 * elements that hold Resource elements, all created through ObjectFactory.
 */
package com.ixtatia.cec.internalapi.knownissues;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CECIntlAPIKnownIssues", propOrder = {
    "project"
})
public class CECIntlAPIKnownIssues {

    @XmlElement(name = "Project", required = true)
    protected List<Project> project;

    // Creates the list on first call, so it is never null; with no setter, callers change projects
    // through this live list.
    public List<Project> getProject() {
        if (project == null) {
            project = new ArrayList<Project>();
        }
        return this.project;
    }

}
