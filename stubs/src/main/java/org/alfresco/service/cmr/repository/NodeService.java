// Plain stand-in for the Alfresco repository, written from this module's calls.
package org.alfresco.service.cmr.repository;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.policy.PolicyComponent;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.alfresco.service.namespace.QNamePattern;

/** The repository's nodes, in memory; a deleted node is archived and can be restored. */
public class NodeService {
    public static final QName ASSOC_CHILDREN = QName.createQName(NamespaceService.SYSTEM_MODEL_1_0_URI, "children");

    private static class Node {
        QName type;
        final Map<QName, Serializable> properties = new ConcurrentHashMap<QName, Serializable>();
        final Set<QName> aspects = ConcurrentHashMap.newKeySet();
        ChildAssociationRef parent;
        final List<ChildAssociationRef> children = Collections.synchronizedList(new ArrayList<ChildAssociationRef>());
        boolean archived;
    }

    private final StoreRef store = StoreRef.STORE_REF_WORKSPACE_SPACESSTORE;
    private final Map<NodeRef, Node> nodes = new ConcurrentHashMap<NodeRef, Node>();
    private final NodeRef rootNode;
    private PolicyComponent policyComponent;

    public NodeService() {
        rootNode = new NodeRef(store, "root");
        Node root = new Node();
        root.type = QName.createQName(NamespaceService.SYSTEM_MODEL_1_0_URI, "store_root");
        nodes.put(rootNode, root);
    }

    public void setPolicyComponent(PolicyComponent policyComponent) {
        this.policyComponent = policyComponent;
    }

    public NodeRef getRootNode(StoreRef storeRef) {
        // Any store ref gives this same root here; Alfresco returns the given store's root and
        // rejects an unknown store.
        return rootNode;
    }

    /** The nodes of the store: the live ones in the workspace store, the archived ones in the archive store. */
    public List<NodeRef> getAllNodes(StoreRef storeRef) {
        List<NodeRef> result = new ArrayList<NodeRef>();
        for (Map.Entry<NodeRef, Node> e : nodes.entrySet()) {
            if ((e.getValue().archived ? StoreRef.STORE_REF_ARCHIVE_SPACESSTORE : store).equals(storeRef)) {
                result.add(e.getKey());
            }
        }
        return result;
    }

    public ChildAssociationRef createNode(NodeRef parentRef, QName assocType, QName assocQName, QName nodeType, Map<QName, Serializable> properties) {
        // No policy such as onCreateNode fires here, unlike Alfresco's createNode.
        NodeRef nodeRef = new NodeRef(store, UUID.randomUUID().toString());
        Node node = new Node();
        node.type = nodeType;
        if (properties != null) {
            node.properties.putAll(properties);
        }
        ChildAssociationRef assoc = new ChildAssociationRef(assocType, parentRef, assocQName, nodeRef);
        node.parent = assoc;
        nodes.put(nodeRef, node);
        node(parentRef).children.add(assoc);
        return assoc;
    }

    public boolean exists(NodeRef nodeRef) {
        Node node = nodeRef == null ? null : nodes.get(nodeRef);
        return node != null && !node.archived;
    }

    public QName getType(NodeRef nodeRef) {
        return node(nodeRef).type;
    }

    public Serializable getProperty(NodeRef nodeRef, QName qname) {
        return node(nodeRef).properties.get(qname);
    }

    public Map<QName, Serializable> getProperties(NodeRef nodeRef) {
        return new HashMap<QName, Serializable>(node(nodeRef).properties);
    }

    public void setProperty(NodeRef nodeRef, QName qname, Serializable value) {
        if (value == null) {
            removeProperty(nodeRef, qname);
        } else {
            node(nodeRef).properties.put(qname, value);
        }
    }

    public void removeProperty(NodeRef nodeRef, QName qname) {
        node(nodeRef).properties.remove(qname);
    }

    public boolean hasAspect(NodeRef nodeRef, QName aspect) {
        return node(nodeRef).aspects.contains(aspect);
    }

    public void addAspect(NodeRef nodeRef, QName aspect, Map<QName, Serializable> properties) {
        // Unlike Alfresco, no onAddAspect policy fires and no default properties of the aspect are
        // added.
        node(nodeRef).aspects.add(aspect);
        if (properties != null) {
            node(nodeRef).properties.putAll(properties);
        }
    }

    public void removeAspect(NodeRef nodeRef, QName aspect) {
        node(nodeRef).aspects.remove(aspect);
    }

    public List<ChildAssociationRef> getChildAssocs(NodeRef parentRef, QName assocType, QNamePattern qnamePattern) {
        List<ChildAssociationRef> result = new ArrayList<ChildAssociationRef>();
        for (ChildAssociationRef assoc : children(parentRef)) {
            if (assocType.equals(assoc.getTypeQName()) && qnamePattern.isMatch(assoc.getQName())) {
                result.add(assoc);
            }
        }
        return result;
    }

    public List<ChildAssociationRef> getChildAssocs(NodeRef parentRef, Set<QName> childNodeTypes) {
        List<ChildAssociationRef> result = new ArrayList<ChildAssociationRef>();
        for (ChildAssociationRef assoc : children(parentRef)) {
            if (childNodeTypes.contains(getType(assoc.getChildRef()))) {
                result.add(assoc);
            }
        }
        return result;
    }

    /** The child whose name is the given one, ignoring case, or null. */
    public NodeRef getChildByName(NodeRef parentRef, String name) {
        for (ChildAssociationRef assoc : children(parentRef)) {
            if (name.equalsIgnoreCase((String) getProperty(assoc.getChildRef(), ContentModel.PROP_NAME))) {
                return assoc.getChildRef();
            }
        }
        return null;
    }

    public ChildAssociationRef getPrimaryParent(NodeRef nodeRef) {
        Node node = node(nodeRef);
        return node.parent != null ? node.parent : new ChildAssociationRef(null, null, null, nodeRef);
    }

    public Path getPath(NodeRef nodeRef) {
        List<ChildAssociationRef> elements = new ArrayList<ChildAssociationRef>();
        for (ChildAssociationRef assoc = node(nodeRef).parent; assoc != null; assoc = node(assoc.getParentRef()).parent) {
            elements.add(0, assoc);
        }
        return new Path(elements);
    }

    public ChildAssociationRef moveNode(NodeRef nodeRef, NodeRef newParentRef, QName assocType, QName assocQName) {
        Node node = node(nodeRef);
        ChildAssociationRef oldAssoc = node.parent;
        node(oldAssoc.getParentRef()).children.remove(oldAssoc);
        ChildAssociationRef newAssoc = new ChildAssociationRef(assocType, newParentRef, assocQName, nodeRef);
        node.parent = newAssoc;
        node(newParentRef).children.add(newAssoc);
        fire("onMoveNode", nodeRef, oldAssoc, newAssoc);
        return newAssoc;
    }

    /** Archives the node with everything below it. */
    public void deleteNode(NodeRef nodeRef) {
        Node node = node(nodeRef);
        node(node.parent.getParentRef()).children.remove(node.parent);
        // Here the node keeps its workspace NodeRef and is only flagged; in Alfresco an archived
        // node moves to the archive store and gets a NodeRef there.
        setArchived(nodeRef, true);
        fire("onDeleteNode", nodeRef, node.parent, true);
    }

    /** Brings an archived node back to its old parent. */
    public ChildAssociationRef restoreNode(NodeRef nodeRef) {
        Node node = nodes.get(nodeRef);
        if (node == null || !node.archived) {
            return null;
        }
        setArchived(nodeRef, false);
        node(node.parent.getParentRef()).children.add(node.parent);
        fire("onRestoreNode", nodeRef, node.parent);
        return node.parent;
    }

    /** Removes the node for good. */
    public void purgeNode(NodeRef nodeRef) {
        Node node = node(nodeRef);
        node(node.parent.getParentRef()).children.remove(node.parent);
        nodes.remove(nodeRef);
    }

    /** The archived nodes whose parent is not archived itself. */
    public List<NodeRef> getArchivedNodes() {
        List<NodeRef> result = new ArrayList<NodeRef>();
        for (Map.Entry<NodeRef, Node> e : nodes.entrySet()) {
            if (e.getValue().archived && !nodes.get(e.getValue().parent.getParentRef()).archived) {
                result.add(e.getKey());
            }
        }
        return result;
    }

    private void setArchived(NodeRef nodeRef, boolean archived) {
        Node node = node(nodeRef);
        node.archived = archived;
        for (ChildAssociationRef child : new ArrayList<ChildAssociationRef>(node.children)) {
            setArchived(child.getChildRef(), archived);
        }
    }

    private List<ChildAssociationRef> children(NodeRef parentRef) {
        synchronized (node(parentRef).children) {
            return new ArrayList<ChildAssociationRef>(node(parentRef).children);
        }
    }

    private void fire(String policy, NodeRef nodeRef, Object... args) {
        if (policyComponent != null) {
            policyComponent.fire(policy, getType(nodeRef), args);
        }
    }

    private Node node(NodeRef nodeRef) {
        Node node = nodeRef == null ? null : nodes.get(nodeRef);
        if (node == null) {
            // Alfresco throws InvalidNodeRefException for a missing node; this stub throws
            // IllegalArgumentException, also for a null ref.
            throw new IllegalArgumentException("node does not exist: " + nodeRef);
        }
        return node;
    }
}
