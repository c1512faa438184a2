/*
 * Builds and trims an in-memory known-issues tree of projects, packages and resources from add and
 * remove calls that each name all three. addResource walks the tree to find or create the matching
 * project and package, appends a Resource, and records the holding project under a composite key.
 * removeResource uses that key to find the project, deletes the resource and prunes a package or
 * project that becomes empty. The map is the only record of what was added, so removing a triple
 * that was never added, or was already removed, does nothing.
 */
package com.ixtatia.cec.internalapi.prefmgr;

import com.ixtatia.cec.internalapi.knownissues.CECIntlAPIKnownIssues;
import com.ixtatia.cec.internalapi.knownissues.ObjectFactory;
import com.ixtatia.cec.internalapi.knownissues.Project;
import com.ixtatia.cec.internalapi.knownissues.Resource;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CECIntlAPIKnownIssuesManager {

    private CECIntlAPIKnownIssues ki;
    /**
     * Maps each added project#pkg#resource key to the Project that holds it; a present key makes
     * addResource skip the triple, and an absent key makes removeResource do nothing.
     */
    private final Map<String, Project> primarKeyToProjectMap;
    private final String PKEY_DELIMITER = "#";
    private ObjectFactory objFact;

    /**
     * init runs first because both add and remove read ki, and the create helpers use objFact.
     */
    public CECIntlAPIKnownIssuesManager() {
        init();
        primarKeyToProjectMap = new HashMap<String, Project>();
    }

    /**
     * Example: adding ("p","q","r") to an empty tree finds no project, so it creates p with
     * package q and resource r and maps "p#q#r" to p; adding ("p","q","s") then finds p and q and
     * only appends s. Repeating either call returns at once because its key is already mapped.
     */
    public void addResource(String project, String pkg, String resource) {
        // check whether this resource has already been added
        String primaryKey = generatePrimaryKey(project, pkg, resource);
        Project projObj = primarKeyToProjectMap.get(primaryKey);
        if (projObj == null) {
            List<Project> projObjList = ki.getProject();
            if (projObjList != null) {
                boolean isProjNotFound = true;
                // Only the first project with a matching name is used; the break below ends the
                // search there.
                for (Project aProjObj : projObjList) {
                    String tproject = aProjObj.getName();
                    if (tproject.equals(project)) {
                        isProjNotFound = false;
                        // project already exists
                        List<com.ixtatia.cec.internalapi.knownissues.Package> pkgObjList = aProjObj.getPackage();
                        if (pkgObjList != null) {
                            boolean isPkgNotFound = true;
                            for (com.ixtatia.cec.internalapi.knownissues.Package aPkgObj : pkgObjList) {
                                String pkgName = aPkgObj.getName();
                                // The first package with this name gets the resource; if none
                                // matches, a new package is added to this project.
                                if (pkgName.equals(pkg)) {
                                    isPkgNotFound = false;
                                    //project and package found so add resource
                                    createResource(resource, aPkgObj);
                                    break;
                                }
                            }
                            if (isPkgNotFound) {
                                // add package and resource
                                createPackageAndResource(pkgObjList, pkg, resource);
                            }
                        }
                        // remember the project holding this resource
                        primarKeyToProjectMap.put(primaryKey, aProjObj);
                        break;
                    }
                }
                if (isProjNotFound) {
                    // add project + pkg + resource
                    createProjectPackageAndResource(projObjList, project, pkg, resource);
                    // createProjectPackageAndResource appends the new project, so it is the last
                    // element of the list.
                    primarKeyToProjectMap.put(primaryKey, projObjList.get(projObjList.size() - 1));
                }
            }

        }
    }

    /**
     * Appends the project before filling it, which is what lets addResource take it as the list's
     * last element.
     */
    private void createProjectPackageAndResource(List<Project> projObjList, String project, String pkg, String resource) {
        Project projObject = objFact.createProject();
        projObject.setName(project);
        projObjList.add(projObject);

        List<com.ixtatia.cec.internalapi.knownissues.Package> pkgObjList = projObject.getPackage();
        createPackageAndResource(pkgObjList, pkg, resource);

    }

    private void createPackageAndResource(List<com.ixtatia.cec.internalapi.knownissues.Package> pkgObjList, String pkg, String resource) {
        com.ixtatia.cec.internalapi.knownissues.Package pkgObj = objFact.createPackage();
        pkgObj.setName(pkg);
        pkgObjList.add(pkgObj);

        createResource(resource, pkgObj);
    }

    /**
     * Adds a new Resource on every call; duplicates are kept out only by the key check in
     * addResource.
     */
    private void createResource(String resource, com.ixtatia.cec.internalapi.knownissues.Package aPkgObj) {
        Resource resObj = objFact.createResource();
        resObj.setName(resource);
        aPkgObj.getResource().add(resObj);
    }

    /**
     * Example: after adding p/q/r and p/q/s, removing p/q/r deletes r but keeps q since s remains;
     * removing p/q/s then empties q, which is dropped, and then p, left with no packages, is
     * removed from the root list.
     */
    public void removeResource(String project, String pkg, String resource) {
        String primaryKey = generatePrimaryKey(project, pkg, resource);
        Project projObj = primarKeyToProjectMap.get(primaryKey);
        if (projObj != null) {
            primarKeyToProjectMap.remove(primaryKey);
            List<com.ixtatia.cec.internalapi.knownissues.Package> pkgList = projObj.getPackage();
            if (pkgList != null) {
                Iterator<com.ixtatia.cec.internalapi.knownissues.Package> itrPkg = pkgList.iterator();
                while (itrPkg.hasNext()) {
                    com.ixtatia.cec.internalapi.knownissues.Package aPkgObj = itrPkg.next();
                    // Every package with this name is visited, and in each only the first resource
                    // with the given name is removed.
                    if (aPkgObj.getName().equals(pkg)) {
                        List<Resource> resList = aPkgObj.getResource();
                        Iterator<Resource> itrRes = resList.iterator();
                        while (itrRes.hasNext()) {
                            Resource aResObj = itrRes.next();
                            if (aResObj.getName().equals(resource)) {
                                itrRes.remove();
                                break;
                            }
                        }
                        // Pruning goes through the iterator so the package list can shrink while
                        // it is being walked.
                        if (resList.size() == 0) {
                            itrPkg.remove();
                        }
                    }
                }
            }
            if (pkgList.size() == 0) {
                ki.getProject().remove(projObj);
            }

        }

    }

    private void init() {
        objFact = new ObjectFactory();
        this.ki = objFact.createCECIntlAPIKnownIssues();
    }

    /**
     * Joins the three names with #, so ("p","q","r") gives "p#q#r"; a null name is written as
     * "null".
     */
    private String generatePrimaryKey(String project, String pkg, String resource) {
        return new StringBuilder(String.valueOf(project)).append(PKEY_DELIMITER).
                append(pkg).append(PKEY_DELIMITER).append(resource).toString();
    }

}
