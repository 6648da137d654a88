/*
 * Models a structure annotation row in an alignment, with one symbol per column of a reference
 * sequence. Columns where the reference has a gap get gap symbols; the others get structural
 * symbols tied to residues numbered from 1. The constructor links each residue to the helix or
 * single-strand domain it opens or closes. It also attaches each base-base interaction of the
 * reference secondary structure to one of its two residues. Gap editing keeps the row in step with
 * the others, and drawing mirrors brackets in a reversed view. calculateBasePairs rebuilds
 * paired-position lists from the bracket and letter characters currently held.
 */
package fr.lorlero.ibmc.s2s.rnalign.features;

import fr.lorlero.ibmc.paradise.core.features.BaseBaseInteraction;
import fr.lorlero.ibmc.paradise.core.features.Helix;
import fr.lorlero.ibmc.paradise.core.features.SecondaryStructure;
import fr.lorlero.ibmc.paradise.core.features.SingleStrand;
import fr.lorlero.ibmc.paradise.core.features.StructuralDomain;
import fr.lorlero.ibmc.paradise.core.utils.Residue;
import fr.lorlero.ibmc.s2s.rnalign.graphics.AlignmentView;
import fr.lorlero.ibmc.s2s.rnalign.graphics.GraphicContext;
import fr.lorlero.ibmc.s2s.rnalign.graphics.ReversedAlignmentView;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class Structure2D3D extends SymbolSequence {
	
  	/**
  	 * Next helix number handed out by calculateBasePairs; reset to 0 at the start of each run.
  	 */
  	int helixIndex;
    /**
     * Nested pairs from bracket characters, in the order their closing character appears.
     */
    List<BasePair> basePairs;
    /**
     * Pseudoknot pairs from matching upper and lower case letters.
     */
    List<BasePair> pknotBasePairs;
    
	BiologicalSequence referenceSequence;
	SecondaryStructure referenceSecondaryStructure;
	/**
	 * Helix-strand and single-strand spans found in the constructor, sorted by the position of
	 * their first symbol.
	 */
	List<Domain> domains;
	
	Structure2D3D(BiologicalSequence referenceSequence, SecondaryStructure referenceSecondaryStructure) {
		super(referenceSequence.size());
		this.referenceSequence = referenceSequence;
		this.referenceSecondaryStructure = referenceSecondaryStructure;
		this.domains = new ArrayList<Domain>();
		List<BaseBaseInteraction> interactions = this.referenceSecondaryStructure.getBaseBaseInteractions();
		List<Helix> helices = this.referenceSecondaryStructure.getHelices();
		List<SingleStrand> sstrands = this.referenceSecondaryStructure.getSingleStrands();
		
		Symbol symbol = null;
		// Counts residues only, from 1, so it gives the molecule position of each non-gap column;
		// gap columns do not advance it.
		int moleculePos = 1;
		
		for (int i=0;i<referenceSequence.size();i++) {
			if (!referenceSequence.isGap(i)) {				
					Residue residue = new Residue(moleculePos, referenceSequence.getMolecule());
					symbol = new StructuralSymbol(this, residue);
					symbol.setPositionInSequence(moleculePos);
					boolean found = false;
					// Labeled so a match at either end of a helix stops the search over helices
					// for this residue.
					helices : for (Helix h : helices) {						
						if (h.annotates(referenceSequence.getMolecule())) {
							Residue[] fivePrimeEnds = h.get5PrimeEnds();
							// A helix has two 5' ends, one per strand, so a residue at either one
							// opens its own domain.
							if (fivePrimeEnds[0].equals(residue) || fivePrimeEnds[1].equals(residue)) {
								Domain d = new Domain(h);
								d.start = symbol;
								domains.add(d);
								found = true;
								break helices;
							}
							// To close a domain, the open one of this helix is picked by comparing
							// its start with the 5' end the helix gives for this 3' end, so each
							// strand closes its own domain and not its partner's.
							Residue[] threePrimeEnds = h.get3PrimeEnds();
							if (threePrimeEnds[0].equals(residue)) {
								for (Domain candidate : domains) {
									if (candidate.structuralDomain == h) {
										if (candidate.start.getPositionInSequence() == h.get5PrimeEnd(threePrimeEnds[0]).getAbsolutePosition()) {
											candidate.end = symbol;
											found = true;
											break helices;
										}
									}
								}
							} else if (threePrimeEnds[1].equals(residue)) {
								for (Domain candidate : domains) {
									if (candidate.structuralDomain == h) {
										if (candidate.start.getPositionInSequence() == h.get5PrimeEnd(threePrimeEnds[1]).getAbsolutePosition()) {
											candidate.end = symbol;
											found = true;
											break helices;
										}
									}
								}
							}
						} 
					}
					// Single strands are only tried when no helix end matched, and they are
					// compared by molecule position rather than by residue.
					if (!found) {
						sstrand : for (SingleStrand ss : sstrands) {
							if (ss.annotates(referenceSequence.getMolecule())) {
								if (ss.get5PrimeEnd() == moleculePos) {
									Domain d = new Domain(ss);
									d.start = symbol;
									domains.add(d);
									// A one-residue strand starts and ends at the same symbol, so
									// it is closed at once.
									if (ss.getLength() == 1) {
										//one symbol length single strand
										d.end = symbol;
									}
									break sstrand;
								} else if (ss.get3PrimeEnd() == moleculePos) {
									for (Domain candidate : domains) {
										if (candidate.structuralDomain == ss) {
												candidate.end = symbol;
												break sstrand;
										}
									}
								}
							} 
						}
					}
					//iterate on structural feature interactions
					List<BaseBaseInteraction> interactionsRegistered = new ArrayList<BaseBaseInteraction>();
					// Only symbols already added are searched for the partner. An interaction is
					// therefore attached at its later residue, and while the partner is still
					// ahead it stays in the list until that partner's turn.
					for (BaseBaseInteraction interaction : interactions) {
						if (!interactionsRegistered.contains(interaction)) {
							if (interaction.getResidue().equals(residue)) {
								for (Symbol s : symbols) {
									// Gap symbols have no residue, hence the null check before
									// comparing.
									if (((StructuralSymbol)s).getResidue() != null) {
										if (((StructuralSymbol)s).getResidue().equals(interaction.getPartnerResidue())) {
											((StructuralSymbol)symbol).addReferenceBaseBaseInteraction(interaction, (StructuralSymbol)s);
											interactionsRegistered.add(interaction);
											break;
										}
									}
								}
							} else if (interaction.getPartnerResidue().equals(residue)) {
								for (Symbol s : symbols) {
									if (((StructuralSymbol)s).getResidue() != null) {
										if (((StructuralSymbol)s).getResidue().equals(interaction.getResidue())) {
											((StructuralSymbol)symbol).addReferenceBaseBaseInteraction(interaction, (StructuralSymbol)s);
											interactionsRegistered.add(interaction);
											break;
										}
									}
								}
							}
						}
					}
					//drop the interactions already attached to a symbol
					interactions.removeAll(interactionsRegistered);
					moleculePos++;
			} else {
				// Gap columns get a gap symbol and leave moleculePos unchanged.
				symbol = StructuralSymbol.createGap(this);
			}
			symbols.add(symbol);
		}
		// Orders domains along the sequence, e.g. starts 12, 3, 40 become 3, 12, 40.
		Collections.sort(domains, new Comparator() {

			public int compare(Object first, Object second) {
				return ((Domain)first).getStart().getPositionInSequence() - ((Domain)second).getStart().getPositionInSequence();
			}
			
		});
		
	}
	
	public SecondaryStructure getReferenceSecondaryStructure() {
		return this.referenceSecondaryStructure;
	}

	/**
	 * Only a gap can be removed; for a residue column nothing changes and false is returned.
	 */
	public boolean removeGap(int index) {
		Symbol s = getSymbol(index);
		if (s.isGap()) {
			symbols.remove(index);
			return true;
		}
		return false;
	}

	public void insertGap(int index) {
		symbols.add(index, StructuralSymbol.createGap(this));
	}

	public boolean isGap(int index) {
		return getSymbol(index).isGap();
	}

	/**
	 * Appends a trailing gap column so the row grows with the alignment.
	 */
	public void increaseSize() {
		symbols.add(symbols.size(), StructuralSymbol.createGap(this));
	}

	public Symbol getSymbol(int index) {
		return symbols.get(index);
	}

	public void drawSymbol(Alignment alignment, Graphics2D g, int currentX, int viewX, int currentY, int viewY, GraphicContext gc, int index) {
		g.setColor(symbols.get(index).getColor());
		g.drawString(new StringBuffer().append(getSymbol(index).getSymbol()).toString(), currentX - viewX, currentY);
		g.setColor(Color.BLACK);
	}
	
	public void drawSymbol(AlignmentView view, Alignment alignment, Graphics2D g, int currentX, int viewX, int currentY, int viewY, GraphicContext gc, int index) {
		g.setColor(symbols.get(index).getColor());
		char s = getSymbol(index).getSymbol();
		// A reversed view reads right to left, so opening and closing brackets of both kinds are
		// swapped to keep pairs facing each other; other characters are drawn as they are.
		if (ReversedAlignmentView.class.isInstance(view)) {
			switch (s) {
				case '(':
					s=')';
					break;
				case ')':
					s='(';
					break;
				case '<':
					s='>';
					break;
				case '>':
					s='<';
					break;
				default:
					break;
			}
			g.drawString(new StringBuffer().append(s).toString(), currentX - viewX, currentY);
			
		} else {
			g.drawString(new StringBuffer().append(s).toString(), currentX - viewX, currentY);
		}
		g.setColor(Color.BLACK);
	}

	/**
	 * The argument is ignored and the row is always left unselected.
	 */
	public void setSelected(boolean selected) {
		super.selected = false;
	}

	public int size() {
		return symbols.size();
	}

	public String getSequence() {
		StringBuffer buff = new StringBuffer(symbols.size());
		for (Iterator i=symbols.iterator();i.hasNext();) {
			buff.append(((Symbol)i.next()).getSymbol());
		}
		return buff.toString();
	}
	
	public void setSecondaryStructure(SecondaryStructure secondaryStructure) {
		
	}
	
	public void modifySequence(String name, List sequence) {
		
	}
	
	
	/**
	 * Scans the reference structure for the first interaction that includes this absolute position
	 * and returns the other residue's position, or -1 if none includes it.
	 */
	public int getPartnerBase(int absolutePosition) {
		for (BaseBaseInteraction interaction : referenceSecondaryStructure.getBaseBaseInteractions()) {
			if (interaction.getResidue().getAbsolutePosition() == absolutePosition) {
				return interaction.getPartnerResidue().getAbsolutePosition();
			} else if (interaction.getPartnerResidue().getAbsolutePosition() == absolutePosition) {
				return interaction.getResidue().getAbsolutePosition();
			}
		}
		return -1;
	}


	// not supported
	public void setSymbolAt(Symbol s, int i) {
		
	}
	
	//**************** BasePair related methods *********************
    void calculateBasePairs() {
        // Matching works like a stack: '(' or '<' is pushed and any ')' or '>' pops the latest
        // opener, whatever its kind. Closers with nothing open are skipped, and openers left
        // unclosed are dropped.
        basePairs = new ArrayList<BasePair>();
        pknotBasePairs = new ArrayList<BasePair>();
        helixIndex = 0;
        
        List<BasePair> tmpBasePairs = new ArrayList<BasePair>();
        List<PkBasePair> tmpPknotBasePairs = new ArrayList<PkBasePair>();
        BasePair tmpBasePair = null;
        BasePair lastBasePair = null;
        PkBasePair tmpPknotBasePair = null;
        Symbol symbol = null;
        // absPos counts non-'-' symbols, so it is the 1-based residue number while i is the column
        // index.
        int absPos = 0;
        for (int i = 0; i < symbols.size(); i++) {
            symbol = symbols.get(i);
            if (symbol.getSymbol() != '-')
                absPos++;
            
            if (symbol.getSymbol() == '(' || symbol.getSymbol() == '<')
            	tmpBasePairs.add(new BasePair(i, absPos));
            else if (symbol.getSymbol() == ')' || symbol.getSymbol() == '>') {
                if (tmpBasePairs.size() > 0) {
                    tmpBasePair = tmpBasePairs.get(tmpBasePairs.size() - 1);
                    tmpBasePairs.remove(tmpBasePairs.size() - 1);
                    tmpBasePair.partnerBaseAbs = i;
                    tmpBasePair.partnerBaseReal = absPos;
                    if (basePairs.size() == 0) {
                        tmpBasePair.helixIndex = helixIndex++;
                    } else {
                        lastBasePair = basePairs.get(basePairs.size() - 1);
                        // A pair joins the previous helix when it directly encloses it. For
                        // '((..))' the inner pair 2-5 closes first; the outer pair 1-6 has 1+1=2
                        // and 6-1=5, so both share one helix index.
                        if (tmpBasePair.baseReal + 1 == lastBasePair.baseReal &&
                            tmpBasePair.partnerBaseReal - 1 == lastBasePair.partnerBaseReal)
                            tmpBasePair.helixIndex = lastBasePair.helixIndex;
                        else
                            tmpBasePair.helixIndex = helixIndex++;
                    }
                    basePairs.add(tmpBasePair);
                }
            } else if ('A' <= symbol.getSymbol() && symbol.getSymbol() <= 'Z')
            	tmpPknotBasePairs.add(new PkBasePair(i, absPos, symbol.getSymbol()));
            else if ('a' <= symbol.getSymbol() && symbol.getSymbol() <= 'z') {
                if (tmpPknotBasePairs.size() > 0) {
                    for (int j = tmpPknotBasePairs.size() - 1; j >= 0; j--) {
                        tmpPknotBasePair = tmpPknotBasePairs.get(j);
                        // Subtracting 32 turns an ASCII lower case letter into upper case, so 'b'
                        // closes the latest open 'B'. The helix index is the letter's offset from
                        // 'A', e.g. 'B' gives 1.
                        if (tmpPknotBasePair.pkId == symbol.getSymbol() - 32) {
                            tmpPknotBasePairs.remove(j);
                            tmpPknotBasePair.partnerBaseAbs = i;
                            tmpPknotBasePair.partnerBaseReal = absPos;
                            tmpPknotBasePair.helixIndex = symbol.getSymbol() - 32 - 65;
                            pknotBasePairs.add(tmpPknotBasePair);

                            break;
                        }
                    }
                }
            }
        }

        tmpBasePairs = null;
        tmpPknotBasePairs = null;
    }
	
//************************** inner classes ********************
    class BasePair {
        int baseAbs = -1;
        int baseReal = -1;
        int partnerBaseAbs = -1;
        int partnerBaseReal = -1;
        int helixIndex;
        float conservationScore = -1;

        BasePair(int baseAbs, int baseReal) {
            this.baseAbs = baseAbs;
            this.baseReal = baseReal;
        }

        BasePair(int baseAbs, int baseReal, int partnerBaseAbs, int partnerBaseReal,int helixIndex) {
            this.baseAbs = baseAbs;
            this.baseReal = baseReal;
            this.partnerBaseAbs = partnerBaseAbs;
            this.partnerBaseReal = partnerBaseReal;
            this.helixIndex = helixIndex;
        }
    }
    /**
     * identifies pseudoknot base pairs
     */
    class PkBasePair extends BasePair {
       /**
        * Upper case letter that opened the pair, which a lower case closer must match.
        */
       char pkId;

       PkBasePair(int baseAbs, int baseReal, char pkId) {
           super(baseAbs, baseReal);
           this.pkId = pkId;
       }

    }
    
    /**
     * Span of the row covered by one helix strand or single strand, from its first to its last
     * symbol. end stays null if the constructor matched no closing symbol.
     */
    public class Domain {
    	
    	private StructuralDomain structuralDomain;
    	private Symbol start;
    	private Symbol end;
    	
    	/**
    	 * Private, so only the enclosing structure creates domains.
    	 */
    	private Domain(StructuralDomain structuralDomain) {
    		this.structuralDomain = structuralDomain;
    	}
    	
    	public Symbol getEnd() {
    		return end;
    	}
    	
    	public Symbol getStart() {
    		return start;
    	}
    	
    	public StructuralDomain getStructuralDomain() {
    		return structuralDomain;
    	}
    	
    }

}
