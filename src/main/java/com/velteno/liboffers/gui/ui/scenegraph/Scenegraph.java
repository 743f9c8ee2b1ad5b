/*
 * Keeps a lazily created, shared scene of nodes and defers every change to it. createNode queues a
 * description that is later turned into a node by reflection; addNode, removeNode and
 * sendMessageToNodesOfType queue nodes or messages. update applies the queues in a fixed order:
 * messages, then reflective creations, then queued nodes, then removals, and only then calls
 * update on each live node. Because changes made during a frame are queued rather than applied at
 * once, the live node list does not change while update or drawWithProjectionMatrix walks it. List
 * order is draw order, so index 0 is drawn first.
 */
package com.velteno.liboffers.gui.ui.scenegraph;

import android.content.Context;
import android.graphics.PointF;

import com.velteno.liboffers.utils.OffersLog;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;

public class Scenegraph {

    private static Scenegraph instance = null;

    /**
     * Live nodes in draw order; index 0 is drawn first and the end of the list is the top.
     */
    private ArrayList<SceneNode> nodes;
    /**
     * Creation descriptions keyed by "class", "top" and, when given, "data", "context" and
     * "delegate".
     */
    private ArrayList<HashMap<String, Object> > pendingCreations;
    /**
     * Nodes that already exist; the next update appends them to the top.
     */
    private ArrayList<SceneNode> nodesToAdd;
    /**
     * Each node here is shut down and removed at the end of the next createPendingNodes.
     */
    private ArrayList<SceneNode> nodesToRemove;
    /**
     * Entries keyed by "class", holding a class name, and "message", holding the payload.
     */
    private ArrayList<HashMap<String, Object> > pendingMessages;


    Scenegraph() {
        nodes = new ArrayList<SceneNode>();
        pendingCreations = new ArrayList<HashMap<String, Object> >();
        nodesToAdd = new ArrayList<SceneNode>();
        nodesToRemove = new ArrayList<SceneNode>();
        pendingMessages = new ArrayList<HashMap<String, Object> >();
    }

    public static Scenegraph getInstance() {

        if(instance==null) {
            instance = new Scenegraph();
        }

        return instance;
    }

    public static boolean hasSharedInstance() {
        return(instance!=null);
    }

    /**
     * Shuts the scene down and clears the reference, so the next getInstance call builds an empty
     * graph.
     */
    public static void releaseInstance() {
        if(instance!=null) {
            instance.shutdown();
            instance = null;
        }
    }

    void shutdownNodes() {

        // Clear all the nodes
        for(SceneNode node : nodes) {
            node.shutdown();
        }
        nodes.clear();
    }

    /**
     * The node is not drawn, updated or hit-tested until the next update, but
     * numberOfNodesInSceneOfType already counts it.
     */
    public void addNode(SceneNode node) {

        if(node==null)
            throw new IllegalArgumentException("Trying to add invalid node to scenegraph");

        OffersLog.d("OffersScenegraph", "addNode", false);

        if(node!=null) {
            nodesToAdd.add(node);
        }
    }

    void processMessages() {
        // The message goes to every node currently in nodes whose class is exactly the one named.
        for(HashMap<String, Object> messageDict : pendingMessages) {
            String nodeName = (String) messageDict.get("class");
            if((nodeName!=null)&&(nodeName.length()>0)) {
                HashMap<String, Object> data = (HashMap<String, Object> ) messageDict.get("message");
                if(data!=null) {
                    for(SceneNode currentNode : nodes) {
                        // Only the exact class matches; subclasses of the named type do not
                        // receive the message.
                        if(currentNode.getClass().getName().equals(nodeName))
                            currentNode.processMessage(data);
                    }
                }
            }
        }
        // Cleared whether or not a node received a message, so a message sent to a type with no
        // live node is lost.
        pendingMessages.clear();
    }

    void createPendingNodes() {
        for(HashMap<String, Object> classDict : pendingCreations) {

            String nodeName = (String) classDict.get("class");
            if((nodeName!=null)&&(nodeName.length()>0)) {

                // A null "top" value throws NullPointerException when unboxed below; the Throwable
                // handler catches it, and the node is not inserted.
                Boolean insertOnTop = (Boolean) classDict.get("top");
                HashMap<String, Object> data = (HashMap<String, Object> ) classDict.get("data");
                Context context = (Context) classDict.get("context");

                try {
                    // Create an instance of the node
                    Class nodeClass = Class.forName(nodeName);

                    if(nodeClass!=null) {
                        SceneNode node = null;

                        try {
                            // Attempt to create the node
                            if(context!=null) {
                                // When a context was given, the class needs a public constructor
                                // that takes a Context; otherwise it needs a public no-argument
                                // one. A missing constructor is logged below and that entry is
                                // skipped.
                                Constructor constructor = nodeClass.getConstructor(Context.class);
                                // A class that is not a SceneNode throws ClassCastException here,
                                // which the Throwable handler catches.
                                node = (SceneNode) constructor.newInstance(context);
                            } else {
                                Constructor constructor = nodeClass.getConstructor();
                                node = (SceneNode) constructor.newInstance();
                            }

                            // Initialise the node with its data
                            if(node!=null) {
                                try {
                                    // data is null when createNode was called without a data map.
                                    node.initialise(data);
                                } catch (Throwable exception) {
                                    OffersLog.e("OffersScenegraph", "Exception occured when trying to initialise node");
                                    exception.printStackTrace();

                                    node.shutdown();
                                    // Rethrown so that the node is neither inserted nor reported
                                    // to the delegate.
                                    throw exception;
                                }
                            }

                            // Insert the node into the scenegraph either on the top or bottom depending on insertOnTop
                            if(insertOnTop) {
                                nodes.add(node);
                            } else {
                                nodes.add(0, node);
                            }

                            // If there is a delegate then let it know a node was added
                            if(classDict.containsKey("delegate")) {
                                // Tell the delegate that a node has been added
                                ScenegraphDelegate delegate = (ScenegraphDelegate) classDict.get("delegate");
                                // The delegate is told only after the node has been inserted.
                                delegate.OnNodeAdded(node);
                            }

                        } catch(NoSuchMethodException ex) {
                            OffersLog.e("OffersScenegraph", "No such method when trying to add node");
                        } catch(InstantiationException ex) {
                            OffersLog.e("OffersScenegraph","Instantiation exception when trying to add node");
                        } catch (Throwable t) {
                            OffersLog.e("OffersScenegraph","Exception when trying to add node");
                            t.printStackTrace();
                        }
                    }
                } catch(ClassNotFoundException ex) {
                    OffersLog.e("OffersScenegraph","Class not found when trying to add node");
                }
            }

        }
        // Failed entries are discarded too, so they are never retried.
        pendingCreations.clear();

        // Nodes queued by addNode always go on top, after any created in this pass.
        for(SceneNode currentNode : nodesToAdd) {
            nodes.add(currentNode);
        }
        nodesToAdd.clear();


        // Removals run after additions, so a node queued for both in the same frame is added and
        // then removed.
        removeAllNodesToBeRemoved();
    }

    public void createNode(String nodeClass, Boolean insertOnTop, HashMap<String, Object> data) {
        createNode(nodeClass, insertOnTop, data, null, null);
    }

    public void createNode(String nodeClass, Boolean insertOnTop, HashMap<String, Object> data, Context context) {
        createNode(nodeClass, insertOnTop, data, context, null);
    }

    /**
     * Nothing is constructed here; createPendingNodes builds the node during the next update.
     */
    public void createNode(String nodeClass, Boolean insertOnTop, HashMap<String, Object> data, Context context, ScenegraphDelegate delegate) {

        OffersLog.d("OffersScenegraph","createNode", false);

        // Construct a dictionary to add
        HashMap<String, Object> classDict = new HashMap<String, Object>(3);
        classDict.put("class", nodeClass);
        classDict.put("top", insertOnTop);
        if(data!=null) {
            classDict.put("data", data);
        }
        if(context!=null) {
            classDict.put("context", context);
        }
        if(delegate!=null) {
            classDict.put("delegate", delegate);
        }
        pendingCreations.add(classDict);
    }

    /**
     * Draws bottom to top in list order, passing the same matrix to every node.
     */
    public void drawWithProjectionMatrix(float[] matrix)
    {
        for(SceneNode currentNode : nodes) {
          currentNode.draw(matrix);
        }
    }

    /**
     * Returns the first other live node, in list order, that has collision enabled and whose
     * hitTest passes for this node's position and radius, or null if none does. Queued nodes are
     * not checked.
     */
    public SceneNode nodeCollision(SceneNode node) {
        SceneNode collidedNode = null;

        PointF position = node.position();
        float radius = node.radius();

        for(SceneNode currentNode : nodes) {
            if(currentNode!=node) {
                if(currentNode.collisionEnabled()) {
                    if(currentNode.hitTest(position, radius)) {
                        collidedNode = currentNode;
                        break;
                    }
                }
            }
        }

        return collidedNode;
    }

    public Integer numberOfNodesInScene() {
        return nodes.size();
    }

    /**
     * Counts live nodes and nodes queued by addNode, matching the exact class; queued creations
     * are not counted. Example: two live nodes and one queued node of the type give 3.
     */
    public Integer numberOfNodesInSceneOfType(Class type) {
        Integer returnValue = 0;
        for(SceneNode currentNode : nodes) {
            if(currentNode.getClass()==type) {
                returnValue ++;
            }
        }

        for(SceneNode currentNode : nodesToAdd) {
            if(currentNode.getClass()==type) {
                returnValue ++;
            }
        }

        return returnValue;
    }

    public Integer numberOfNodesToBeAddedToScene() {
        return nodesToAdd.size();
    }

    public Integer numberOfNodesToBeAddedToSceneOfType(Class type) {
        Integer returnValue = 0;
        for(SceneNode currentNode : nodesToAdd) {
            if(currentNode.getClass()==type) {
                returnValue ++;
            }
        }
        return returnValue;
    }

    public Integer numberOfNodesToBeCreated() {
        return pendingCreations.size();
    }

    /**
     * Resolves each queued class name through Class.forName on every call; a name that cannot be
     * found is logged and not counted.
     */
    public Integer numberOfNodesToBeCreatedOfType(Class type) {

        Integer count = 0;
        for(HashMap<String, Object> classDict : pendingCreations) {
            String nodeName = (String) classDict.get("class");
            if((nodeName!=null)&&(nodeName.length()>0)) {
                try {
                    Class nodeClass = Class.forName(nodeName);
                    if(nodeClass == type) {
                        count++;
                    }
                } catch(ClassNotFoundException ex) {
                    OffersLog.e("OffersScenegraph","Class not found when counting nodes to be created");
                }
            }
        }
        return count;
    }

    public Integer numberOfNodesToBeRemovedFromScene() {
        return nodesToRemove.size();
    }

    /**
     * Checks from index 0, the bottom of the draw order, so it returns the lowest node that is
     * hit. Unlike nodeCollision, it does not check collisionEnabled.
     */
    public SceneNode pointCollision(PointF point) {
        SceneNode returnNode = null;
        for(SceneNode node : nodes) {
            if(node.hitTest(point)) {
                // Found a valid hit
                returnNode = node;
                break;
            }
        }
        return returnNode;
    }

    /**
     * Only queues live nodes for removal; nodes still waiting in nodesToAdd or pendingCreations
     * are not affected.
     */
    public void removeAllNodesOfType(Class type) {
        for(SceneNode currentNode : nodes) {
            if(currentNode.getClass() == type) {
                nodesToRemove.add(currentNode);
            }
        }
    }

    /**
     * Shuts the queued nodes down at once; they never enter the scene.
     */
    public void removeAllNodesToBeAdded() {
        for(SceneNode currentNode : nodesToAdd) {
            currentNode.shutdown();
        }
        nodesToAdd.clear();
    }

    /**
     * These entries were never constructed, so there is nothing to shut down.
     */
    public void removeAllNodesToBeCreated() {
        pendingCreations.clear();
    }

    /**
     * Public, and removes immediately rather than waiting for the next update.
     */
    public void removeAllNodesToBeRemoved() {
        for(SceneNode currentNode : nodesToRemove) {
            currentNode.shutdown();
            nodes.remove(currentNode);
        }
        nodesToRemove.clear();
    }

    public void removeNode(SceneNode node) {

        if(node==null)
            throw new IllegalArgumentException("Trying to remove invalid node from scenegraph");

        OffersLog.d("OffersScenegraph","removeNode", false);

        if(node!=null) {
            nodesToRemove.add(node);
        }
    }

    /**
     * Matching uses type.getName(), so the message only reaches nodes of exactly that class.
     */
    public void sendMessageToNodesOfType(Class type, HashMap<String, Object> message) {
        HashMap<String, Object> messageDictionary = new HashMap<String, Object>(2);
        messageDictionary.put("class", type.getName());
        messageDictionary.put("message", message);
        pendingMessages.add(messageDictionary);
    }

    public void shutdown() {
        OffersLog.d("OffersScenegraph", "Scenegraph shutdown", false);

        // Clear all the nodes to be added, removed and created
        removeAllNodesToBeRemoved();
        removeAllNodesToBeAdded();
        removeAllNodesToBeCreated();

        shutdownNodes();
    }

    /**
     * Each stage catches its own errors, so a failure in messages or creation does not stop node
     * updates. Each node is also wrapped on its own, so one failing node does not skip the others.
     */
    public void update(double deltaTime, double currentTime)
    {
        // Process any pending messages
        try {
            // Runs before creation, so only nodes that were live when update started receive the
            // messages.
            processMessages();
        } catch(Throwable t) {
            OffersLog.e("OffersScenegraph","Failed to process messages");
            t.printStackTrace();
        }

        // Update the state of the graph - handles adding and removing nodes
        try {
            createPendingNodes();
        } catch(Throwable t) {
            OffersLog.e("OffersScenegraph","Failed to update graph state");
            t.printStackTrace();
        }

        // Update all the nodes
        for(SceneNode currentNode : nodes) {
            try {
                currentNode.update(deltaTime, currentTime);
            } catch(Throwable t) {
                OffersLog.e("OffersScenegraph","Failed to update node " + currentNode);
                t.printStackTrace();
            }
        }
    }
}
