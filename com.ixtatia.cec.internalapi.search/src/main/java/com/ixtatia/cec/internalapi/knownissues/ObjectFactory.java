/*
 * JAXB registry that builds each element class of the known-issues tree and wraps a root object as
 * a CECIntlAPIKnownIssues element in the schema's namespace; the manager uses one instance to
 * create every node it adds.
 */
package com.ixtatia.cec.internalapi.knownissues;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    /**
     * Qualified name used by the wrapper below; it matches the namespace declared in package-info,
     * so the wrapped root and the mapped types share one namespace.
     */
    private final static QName _CECIntlAPIKnownIssues_QNAME = new QName("http://www.example.org/cecIntlAPIPref/", "CECIntlAPIKnownIssues");

    public ObjectFactory() {
    }

    public CECIntlAPIKnownIssues createCECIntlAPIKnownIssues() {
        return new CECIntlAPIKnownIssues();
    }

    public Project createProject() {
        return new Project();
    }

    public Resource createResource() {
        return new Resource();
    }

    public com.ixtatia.cec.internalapi.knownissues.Package createPackage() {
        return new Package();
    }

    /**
     * Wraps value under the root element name with a null scope, which marks it as a global
     * element declaration.
     */
    @XmlElementDecl(namespace = "http://www.example.org/cecIntlAPIPref/", name = "CECIntlAPIKnownIssues")
    public JAXBElement<CECIntlAPIKnownIssues> createCECIntlAPIKnownIssues(CECIntlAPIKnownIssues value) {
        return new JAXBElement<CECIntlAPIKnownIssues>(_CECIntlAPIKnownIssues_QNAME, CECIntlAPIKnownIssues.class, null, value);
    }

}
