/*
 * Collects paclet information while the parser finishes expressions: each one headed Paclet goes
 * to a visitor whose results are added to pacletInfos. Failures are kept in exc rather than
 * thrown, so the caller must check exc after parsing.
 */
package com.fenvetra.paclet;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.visitors.MExprFilter;
import com.fenvetra.paclet.impl.PacletInfo;
import com.fenvetra.paclet.impl.PacletInfoVisitor;

import java.util.ArrayList;

// Filter class for the MExprParser that is used to retrieve paclet information
class PacletInfoFilter implements MExprFilter {
    public ArrayList pacletInfos=new ArrayList(1000);
    /**
     * A later failure overwrites an earlier one.
     */
    public Exception exc;
    private String location=null;
    
    public PacletInfoFilter(String location) { this.location=location; }

    public void startNode(MExpr expr) {
        // this space intentionally left blank
    }

    public MExpr endNode(MNormal expr) {
        if(expr.head().toString().equals("Paclet")) {
            PacletInfoVisitor v=new PacletInfoVisitor(location);
            
            try {
                expr.accept(v);
                // Infos the visitor did produce are still added even when it recorded an error.
                if(v.exc != null) 
                    exc = v.exc;
                PacletInfo[] p=v.pacletInfos;
                for(int i=0; i<p.length; i++)
                    pacletInfos.add(p[i]);
            } catch(Exception e) { exc = e; }
        }
        return MExpr.ENULLexpr;
    }
}
