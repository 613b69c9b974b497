/*
 * Holds the parsed configuration: lists of connections, jobs, locks, params and singletons that
 * the SAX handler fills in document order, plus maps keyed by name that loadParams builds from
 * those lists. The list getters create their lists on first use and return the live list, which
 * callers add to directly. The name lookups (getConnecttion, getLock(String), getParam(String))
 * return null until loadParams has run. Job, Lock and Singleton are plain string beans populated
 * from XML attributes through their one-String setters.
 */
package org.evsavex.framework.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImexConfig {
    protected List<Connection> connection;
    protected List<Job> job;
    protected List<Lock> lock;
    protected List<Param> param;
    protected List<Singleton> singleton;
    /**
     * Maps param name to value, connection name to connection and lock entity to lock; all three
     * stay empty until loadParams.
     */
    protected Map<String,String> params = new HashMap();
    protected Map<String,Lock> locks = new HashMap();
    protected Map<String,Connection> connections = new HashMap();

    /**
     * Created on first call so the handler can add to it without a separate initialisation step.
     */
    public List<Connection> getConnection() {
        if (connection == null) {
            connection = new ArrayList();
        }
        return connection;
    }

    /**
     * Returns null when loadParams has not run or the name is unknown.
     */
    public Connection getConnecttion(String name){
        return connections.get(name);
    }

    public List<Job> getJob() {
        if (job == null) {
            job = new ArrayList();
        }
        return job;
    }

    public List<Lock> getLock() {
        if (lock == null) {
            lock = new ArrayList();
        }
        return lock;
    }

    /**
     * Looks up by entity, not by lock position; returns null before loadParams.
     */
    public Lock getLock(String entity){
        return locks.get(entity);
    }

    /**
     * Only global params are found here; params nested in a job stay in that job's own list.
     */
    public String getParam(String name){
        return params.get(name);
    }

    public List<Param> getParam() {
        if (param == null) {
            param = new ArrayList();
        }
        return param;
    }

    public List<Singleton> getSingleton() {
        if (singleton == null) {
            singleton = new ArrayList();
        }
        return singleton;
    }

    /**
     * On a repeated key the later entry overwrites the earlier one: two params named "x" with
     * values "1" then "2" leave "x" mapped to "2". Calling it again re-puts every entry but never
     * removes stale ones.
     */
    public void loadParams(){
        // The null checks cover lists whose getter was never called, meaning no element of that
        // kind appeared.
        for(int i=0;param!=null && i<param.size();i++){
            params.put(param.get(i).name,param.get(i).value);
        }
        for(int i=0;connection!=null && i<connection.size();i++){
            connections.put(connection.get(i).name,connection.get(i));
        }
        for(int i=0;lock!=null && i<lock.size();i++){
            locks.put(lock.get(i).entity,lock.get(i));
        }
    }

    /**
     * Replacing the list does not touch the locks map; the new locks become visible by entity only
     * after loadParams.
     */
    public void setLock(List<Lock> lock) {
        this.lock = lock;
    }


    /**
     * One job or thread element, with every attribute kept as the raw string from the XML. Fields
     * that have initialisers give their defaults when an attribute is absent.
     */
    public static class Job {
        protected String classType;
        protected String effectiveTime;
        protected String enabled;
        protected Object event;
        protected String frequency;
        protected String nextStartTime;
        protected String queue;
        protected String type;
        protected String unit;
        protected String xml;
        /**
         * Defaults to an empty string so the handler can trim the name and give unnamed jobs a
         * generated "#n" name.
         */
        protected String name = "";
        protected String onStartup = "false";
        protected String onShutdown = "false";
        protected String expiryTime = null;
        protected String dow = "1234567";
        protected String dom = "";
        protected String month = "";
        protected String stopAfter = null;
        protected String context = "";

        /**
         * Filled by the handler with the param elements nested inside this job.
         */
        protected List<Param> params = new ArrayList();

        /**
         * Because the handler only uppercases the first letter, the XML attribute must be spelled
         * "classtype" to reach setClasstype; "classType" would look for setClassType and be
         * skipped.
         */
        public String getClasstype(){
            return classType;
        }

        public String getContext(){
            return context;
        }

        public String getDom(){
            return dom;
        }

        public String getDow(){
            return dow;
        }

        public String getEffectiveTime(){
            return effectiveTime;
        }

        public String getEnabled(){
            return enabled;
        }

        public Object getEvent(){
            return event;
        }

        public String getExpiryTime(){
            return expiryTime;
        }

        public String getFrequency(){
            return frequency;
        }

        public String getMonth(){
            return month;
        }

        public String getName(){
            return name;
        }

        public String getNextStartTime(){
            return nextStartTime;
        }

        public String getOnShutdown(){
            return onShutdown;
        }

        public String getOnStartup(){
            return onStartup;
        }

        public List<Param> getParams(){
            return params;
        }

        public String getQueue(){
            return queue;
        }

        public String getStopAfter(){
            return stopAfter;
        }

        /**
         * Returns "import" whenever type is null, whether the attribute was never given or
         * setType(null) was called.
         */
        public String getType(){
            if (type == null){
                return "import";
            }
            return type;
        }

        /**
         * Returns "min" whenever unit is null.
         */
        public String getUnit(){
            if (unit == null){
                return "min";
            }
            return unit;
        }

        public String getXml(){
            return xml;
        }

        public void setClasstype(String string){
            classType = string;
        }

        public void setContext(String string){
            context = string;
        }

        public void setDom(String string){
            dom = string;
        }

        public void setDow(String string){
            dow = string;
        }

        public void setEffectiveTime(String string){
            effectiveTime = string;
        }

        public void setEnabled(String string){
            enabled = string;
        }

        public void setEvent(Object object){
            event = object;
        }

        public void setExpiryTime(String string){
            expiryTime = string;
        }

        public void setFrequency(String string){
            frequency = string;
        }

        public void setMonth(String string){
            month = string;
        }

        public void setName(String string){
            name = string;
        }

        public void setNextStartTime(String string){
            nextStartTime = string;
        }

        public void setOnShutdown(String string){
            onShutdown = string;
        }

        public void setOnStartup(String string){
            onStartup = string;
        }

        public void setParams(List<Param> list){
            params = list;
        }

        public void setQueue(String string){
            queue = string;
        }

        public void setStopAfter(String string){
            stopAfter = string;
        }

        public void setType(String string){
            type = string;
        }

        public void setUnit(String string){
            unit = string;
        }

        public void setXml(String string){
            xml = string;
        }

    }

    /**
     * Stored in ImexConfig's lock map under its entity value, so two locks with the same entity
     * leave only the later one reachable by name.
     */
    public static class Lock {
        protected String entity = "";
        protected String threads = "";

        public String getEntity() {
            return entity;
        }

        public String getThreads() {
            return threads;
        }

        public void setEntity(String entity){
            this.entity = entity;
        }

        public void setThreads(String threads){
            this.threads = threads;
        }
    }


    /**
     * Carries only the class type string given on a singleton element.
     */
    public static class Singleton {
        protected String classtype;

        public String getClasstype() {
            return classtype;
        }

        public void setClasstype(String val) {
            classtype = val;
        }
    }
}
