/*
 * A node of the name/value tree built by JSONParser; CreateChild links a new node to this one both
 * as child and as parent.
 */
package pl.renretra.mycar.objects;

import java.util.ArrayList;

public class JSONObjectK {

    public String Name = null;
    public String Value = null;
    public ArrayList<JSONObjectK> Childs = new ArrayList<JSONObjectK>();
    public JSONObjectK Parent = null;

    public JSONObjectK() {

    }

    public JSONObjectK CreateChild() {
        JSONObjectK child = new JSONObjectK();
        child.Parent = this;
        this.Childs.add(child);
        return child;
    }
}
