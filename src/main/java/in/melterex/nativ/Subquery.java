/*
 * Plain mutable holder, all public fields, for a subquery's subgraph, relationship, name and
 * paging values.
 */
package in.melterex.nativ;

public class Subquery {
    
    public String subgraph;
    public String relationship;
    public String name;
    public long limit;
    public long offset;
    
    /**
     * Defaults paging to limit 200 and offset 0; the five-argument constructor takes both
     * explicitly.
     */
    public Subquery(String subgraph, String relationship, String name) {
        limit = 200;
        offset = 0;
        this.subgraph = subgraph;
        this.relationship = relationship;
        this.name = name;
    }

    public Subquery(String subgraph, String relationship, String name, long limit, long offset) {
        this.limit=limit;
        this.offset=offset;
        this.subgraph=subgraph;
        this.relationship=relationship;
        this.name=name;
    }
}
